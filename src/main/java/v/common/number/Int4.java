package v.common.number;

/**
 * 四个int值: x, y, z, a
 */
public class Int4 {
	public int x, y, z, a;

	public Int4() {
	}

	/**
	 * 四个值同乘f
	 */
	public void mul(double f) {
		x = (int) (x * f);
		y = (int) (y * f);
		z = (int) (z * f);
		a = (int) (a * f);
	}
}
