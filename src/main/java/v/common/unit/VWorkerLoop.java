/*
 * Runs one worker thread that takes typed items from a concurrent deque. Each item goes to the
 * VWorkerHandler given at construction or, when there is none, to an overridden executeObj; run0
 * picks the path once. The wake-up handshake matches VThreadLoop, but there is no timer queue and
 * the idle wait is a fixed 25 ms. destory stops new items and lets the loop drain the deque before
 * exiting; destoryNow ends the loop after the current item.
 */
package v.common.unit;

import java.util.concurrent.ConcurrentLinkedDeque;

import v.Shutdownable;
import v.VObject;

/** @see VThreadLoop. <br>
 *  VWorkerLoop仅用做worker循环, 不含定时器队列;
 */
public class VWorkerLoop<T> extends VThread implements VObject, Shutdownable {
	private final ConcurrentLinkedDeque<T> tasks = new ConcurrentLinkedDeque<>();
	private final VWorkerHandler<T> handler;
    /**
     * isRun gates enqueuing and lets the loop drain; isLoop alone keeps the loop running.
     */
    private volatile boolean isInit, isRun;
    private volatile boolean isLoop;
    
	private volatile boolean isWait;
    private volatile boolean waitable;
    
    private static int incNumId = 0;
    static final synchronized int nextNumId(){
    	return incNumId ++;
    }
    
	public VWorkerLoop(){
		this(false, null);
	}
	
	/** 构造函数... 
	 * @param handler
	 */
	public VWorkerLoop(VWorkerHandler<T> handler){
		this(false, handler);
	}
	
	/** 构造函数...
	 * @param daemon
	 */
	public VWorkerLoop(boolean daemon){
		this(daemon, null);
	}
	
	/** 构造函数...
	 * @param daemon
	 * @param handler
	 */
	public VWorkerLoop(boolean daemon, VWorkerHandler<T> handler){
		this("VWorkerLoop-".concat(String.valueOf(VWorkerLoop.nextNumId())), daemon, handler);
	}
	
	/** 构造函数...
	 * @param name
	 * @param daemon
	 */
	public VWorkerLoop(String name, boolean daemon){
		this(name, daemon, null);
	}
	
	/** 构造函数...
	 * @param name
	 * @param daemon
	 * @param handler
	 */
	public VWorkerLoop(String name, boolean daemon, VWorkerHandler<T> handler){
		super(name, daemon); this.handler = handler;
	}
	
	/**<p> 线程开始的接口
	 * <br> 注意：必须且只能调用一次
	 * </p>*/
	@Override
	public synchronized final void start() {
		// The flags are set before super.start so the worker's first check sees them true.
		this.isLoop = this.isRun = this.isInit = true;
		this.isWait = false;
		this.waitable = true;
		super.start();
	}

	@Override
	public final boolean isInit() {
		return this.isInit;
	}
	
	/**<p> 是否已经运行结束并结束线程
	 * </p>*/
	@Override
	public final boolean isDestory() {
		return this.isInit && !this.isRun;
	}

	/**<p> 结束运行任务并结束线程
	 * </p>*/
	@Override
	public final void destory() {
		// No notify is sent, so an idle worker notices the stop after its current wait of up to 25
		// ms ends.
		this.isRun = false;
	}

	@Override
	public final void destoryNow() {
		destory();
		this.isLoop = false;
	}
	
	public final void execute(T task){
		if (addLast(task)) {
			_notify();
		}
	}
	
	public final void executeFirst(T task){
		if (addFirst(task)) {
			_notify();
		}
	}
	
	private final boolean addLast(T t){
		if (this.isRun) {
			this.tasks.addLast(t);
			return true;
		} else {
			return false;
		}
	}
	
	private final boolean addFirst(T t){
		if (this.isRun) {
			this.tasks.addFirst(t);
			return true;
		} else {
			return false;
		}
	}
	
	private final void _notify(){
		// The lock is taken only when the worker is seen waiting. If it is not, nothing is
		// signalled, and the item is picked up on the worker's next poll, at most one 25 ms wait
		// later.
		if (this.isWait) {
			synchronized (tasks) {// 防止wait方法体第一句尚未执行此处就执行了notify导致线程持续等待
				if (this.isWait) {
					tasks.notify();
				} else {// 下一次wait时waitable为false则不wait直接返回
					this.waitable = false;
				}
			}
		}
	}
	
	/**
	 * @param millis
	 */
	private final void _wait(long millis){
		synchronized (tasks) {// 同步以防止刚刚_notify就wait
			if (this.waitable) {
				this.isWait = true;
				try {
					// The wait has a floor of 1 ms, so it never becomes wait(0), which would block
					// until notified.
					tasks.wait(millis >  1 ? millis : 1);
				} catch (InterruptedException ex) {}
				this.isWait = false;
			} else {// 防止刚刚_notify就wait
				this.waitable = true;
			}
		}
	}
    
	@Override
	public final void run0() {
		ConcurrentLinkedDeque<T> ts = tasks;
		// The handler is final, so the choice of loop made here holds for the thread's whole life.
		if (handler == null) {
			executeLoop(ts);
		} else {
			handlerLoop(ts, handler);
		}
	}
	
	private final void executeLoop(ConcurrentLinkedDeque<T> ts){
		T t;
		while (this.isLoop) {
			if ((t = ts.pollFirst()) == null) {
				if (this.isRun) {
					_wait(25);
				} else {
					break;
				}
			} else {
				try {
					// A throwable from one item goes to handleException, and the loop continues
					// with the next item.
					executeObj(t);
				} catch (Throwable cause) {
					handleException(cause);
				}
			}
		}
	}
	
	private final void handlerLoop(ConcurrentLinkedDeque<T> ts, VWorkerHandler<T> h){
		T t;
		while (this.isLoop) {
			if ((t = ts.pollFirst()) == null) {
				if (this.isRun) {
					_wait(25);
				} else {
					break;
				}
			} else {
				try {
					h.executeObj(t);
				} catch (Throwable cause) {
					handleException(cause);
				}
			}
		}
	}
	
	/** 执行任务，若不指定Handler，请务必重写本方法！
	 * @param t
	 */
	protected void executeObj(T t){}
	
	/** 异常处理钩子
	 * @param cause
	 */
	protected void handleException(Throwable cause){
		// The default prints the stack trace; override this to log or rethrow instead.
		cause.printStackTrace();
	}
	
	public interface VWorkerHandler<T> {
		void executeObj(T t);
	}
}
