package v.common.number;

/**
 * 三个double值: x, y, z
 */
public class Double3 {
	public double x, y, z;

	public Double3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
