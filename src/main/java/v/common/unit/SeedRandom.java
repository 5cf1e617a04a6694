package v.common.unit;

/**
 * 随机数
 * 随机数生成器,使用顺序:<br>
 * 1.构造方法以当前时间产生初始种子.<br>
 * 2.使用线性变换:<br>
 * seed=seed*69069+1;<br>
 * 3.取变换后的数的高31位(低位的周期很短),得到正数.<br>
 * 注:随机数生成器有周期性,当周期用完时,以2的变换产生的数将从头开始循环.
 */
public class SeedRandom {
	/** 随机种子 */
	protected int seed;
	
	public SeedRandom() {
		// The cast keeps the low 32 bits of the millisecond clock.
		this((int) (System.currentTimeMillis() & ~0L));
	}
	
	/**
	 * SeedRandom(int seed)
	 * 
	 * @param seed 初始化随机种子
	 */
	public SeedRandom(int seed) {
		super();
		this.setSeed(seed);
	}
	
	/**
	 * nextInt
	 * 获取在[0, bound)内的随机数
	 * 
	 * @param bound /数值上界(exclusive)
	 * @return
	 */
	public int nextInt(int bound) {
		// The top 31 bits of the next value, multiplied by bound and shifted down 31, scale the
		// result into [0, bound). For example, 2^30 with bound 10 gives 5.
		return (int) (((this.nextInt() >>> 1) * (long) bound) >>> 31);
	}
	
	/**
	 * nextInt
	 * 
	 * @return
	 */
	public int nextInt() {
		// int overflow wraps, so the sequence is taken modulo 2^32.
		return this.seed = 69069 * this.seed + 1;
	}
	
	/**
	 * seed
	 * 静态生成下次随机数
	 * 由上次随机数生成
	 * 
	 * @param ls
	 * @return
	 */
	public final static int seedNextInt(int ls) {
		return 69069 * ls + 1;
	}
	
	/**
	 * setSeed
	 * 设置随机种子
	 * 
	 * @param seed
	 */
	public final void setSeed(int seed) {
		this.seed = seed;
	}
	
}
