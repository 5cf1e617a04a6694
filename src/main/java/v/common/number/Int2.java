package v.common.number;

/**
 * 两个int值: x, y
 */
public class Int2 {
	public int x, y;

	public Int2() {
	}
}
