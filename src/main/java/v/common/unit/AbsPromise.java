/*
 * Keeps a singly linked list of callbacks and a wait/notify mechanism that subclasses drive. A
 * subclass signals completion through _notifyAll and callback, and callers either block in sync or
 * register callbacks with addCallback.
 */
package v.common.unit;

import v.Promiseable;

/**
 * Promise抽象父类
 * 实现所有的<callback管理>
 * 
 *
 */
public abstract class AbsPromise<T extends AbsPromise>
	implements Promiseable<T> {
	/** 回调链表头 */
	private CallbackNode head;
	/** 回调链表尾: 用于快速添加链表节点 */
	private CallbackNode tail;
	/** 等待线程计数器 */
	private volatile byte waiterCount = 0;

	public AbsPromise() {super();}

	/**
	 * 构造方法
	 * 
	 * @param cbs 初始回调绑定
	 */
	@SuppressWarnings("unchecked")
	public AbsPromise(PromiseCallback<T>... cbs) {
		this();
		for (PromiseCallback<T> c : cbs)addCallback0(c);
	}

	@Override
	public final T sync() throws InterruptedException {
		return this.sync(0);
	}

	@Override
	public final T sync(long ms) throws InterruptedException {
		// ms < 1 means no limit. The wait runs in slices of at most 1000 ms with the state checked
		// between them; for example, 2500 gives 1000, 1000 and 500. The method returns this
		// whether or not the promise finished.
		if(isFinish()) return (T) this;
		if (ms < 1) ms = Long.MAX_VALUE;
		long t;
		for(;;) {
			synchronized (this) {
				if (isFinish()) return (T) this;
				t = System.currentTimeMillis();
				_wait(ms < 1000 ? ms : 1000);
				ms -= System.currentTimeMillis() - t;
			}
			if(isFinish() || ms <= 0) return (T) this;
		}
	}
	
	/**
	 * 等待线程通知
	 */
	protected final void _notifyAll() {
		// waiterCount counts threads inside _wait, which is reached only under the monitor from
		// sync, so notifyAll can be skipped when nobody waits.
		if (this.waiterCount != 0) notifyAll();
	}
	
	/**
	 * 线程pending
	 * 
	 * @throws InterruptedException
	 */
	private final void _wait(long ms) throws InterruptedException {
		waiterCount++;
		wait(ms);
		waiterCount--;
	}
	
	@Override
	public final T addCallback(PromiseCallback<T> cb) {
		// This relies on the finished state being set under this same monitor, as
		// SimplePromise.finish does. A callback therefore either lands in the list before the
		// state changes or runs immediately on the caller's thread.
		if(!isFinish()) synchronized (this) {
			if(!isFinish()) return addCallback0(cb);
		}
		cb.onResult((T) this);
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	private final T addCallback0(PromiseCallback cb) {
		CallbackNode cc = new CallbackNode(cb);
		if (this.head == null) this.tail = this.head = cc;
		else {
			this.tail.setNext(cc);
			this.tail = cc;
		}
		return (T) this;
	}

	/**
	 * 执行回调
	 */
	protected final void callback() {
		CallbackNode cn1 = head;
		while(cn1 != null) {
			try {
				cn1.callback.onResult((T)this);
				cn1 = cn1.next();
			} catch (RuntimeException e) {// 出现异常:阻止后续Callback执行
				cn1 = null;
				throw e;
			}
		}
	}
}
