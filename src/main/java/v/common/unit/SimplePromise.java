package v.common.unit;

/**
 * 简单的Promise
 * 
 *
 * @param <T>
 */
public final class SimplePromise<T>
	extends AbsPromise<SimplePromise<T>> {
	/** 0: 等待 */
	private static final byte WAIT = 0;
	/** 1: 成功 */
	private static final byte SUCC = 1;
	/** 2: 失败 */
	private static final byte FAIL = 2;
	/** 执行结果 0:wait, 1:succ, 2:fail */
	private volatile byte status = WAIT;
	/** 返回值 */
	private T hr;
	/** 异常 */
	private Throwable error;
	
	@SuppressWarnings("unchecked")
	public SimplePromise() {
		super();
	}
	
	@SuppressWarnings("unchecked")
	public SimplePromise(PromiseCallback<SimplePromise<T>>... cbs) {
		super(cbs);
	}
	
	/**
	 * 调用外部回调.
	 */
	public final void succ() {this.succ(null);}
	
	/**
	 * 调用外部回调.
	 * 
	 * @param hr
	 */
	public final void succ(T hr) {finish(hr, null, SUCC);}
	
	/**
	 * 调用外部回调.
	 */
	public final void fail() {this.fail(null);}
	
	/**
	 * 调用外部回调.
	 * 
	 * @param error
	 */
	public final void fail(Throwable error) {finish(null, error, FAIL);}
	
	/**
	 * finish
	 * 
	 * @param hr
	 * @param error
	 * @param status
	 */
	private final void finish(T hr, Throwable error, byte status) {
		if(this.isFinish()) return;
		synchronized(this) {
			if(this.isFinish()) return;
			this.error = error;
			this.hr = hr;
			this.status = status;
			this._notifyAll();
		}
		this.callback();
	}
	
	/**
	 * 回调结果
	 * 
	 * @return 结果:
	 */
	public final T hr() {return this.hr;}
	
	/**
	 * 回调失败的异常
	 * 
	 * @return 异常
	 */
	public final Throwable error() {return this.error;}

	@Override
	public final boolean isFinish() {
		return status > WAIT;
	}
	
	/**
	 * 是否成功
	 * 
	 * @return
	 */
	public final boolean isSucc() {return status == SUCC;}
}
