/*
 * Runs one thread that takes Runnables from a concurrent deque and timer tasks from an
 * expiry-sorted queue; the class also serves as an Executor. Other threads enqueue work through
 * execute, executeFirst or schedule. A schedule call from outside the loop becomes an
 * AddTaskRunner pushed to the front of the deque, so the timer queue is only touched on the loop
 * thread. Each pass runs at most one queued Runnable, then every due timer task. If no Runnable
 * was found, it waits until the next expiry or 25 ms, and _notify can cut that wait short. destory
 * stops new work and lets queued Runnables drain; destoryNow also ends the loop.
 */
package v.common.unit;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

/**
 * <p> 名称：VThreadLoop </p>
 * <p> 描述：VThread 的子类, 循环处理任务队列和定时器队列, 同时是Executor
 * <br> 注意：尽量不要执行长时间的操作
 * <p> 引用：v.Shutdownable, v.VObject, java.util.concurrent.Executor
 * </p>*/
public final class VThreadLoop extends VThread implements VObject, Shutdownable, Executor {
	protected final ConcurrentLinkedDeque<Runnable> tasks = new ConcurrentLinkedDeque<>();
	protected final TimerTaskQueue timerTasks = new TimerTaskQueue();
    /**
     * isRun gates every enqueue and the timer queue; isLoop alone keeps the outer loop going.
     */
    private volatile boolean isInit, isRun;
    private volatile boolean isLoop;
    /**
     * Written and read only on the loop thread, so the static helpers below see them only when
     * called from a running task.
     */
    private Runnable curRun; private TaskNode curNode;
    
	/**
	 * isWait and waitable form the wake-up handshake between _notify and _wait, both guarded by
	 * the tasks monitor.
	 */
	private volatile boolean isWait;
    private volatile boolean waitable;
    
    private static int incNumId = 0;
    static final synchronized int nextNumId(){
    	return incNumId ++;
    }
    
    /**<p> 将当前正在执行的任务再次加入队列尾
     * <br> result false: 非本Loop线程调用、无当前任务或已shutdown
     * </p>*/
    public static final boolean runAgain(){
    	VThreadLoop cur = curLoop();
    	if (cur == null) { return false; }
    	Runnable task = cur.curRun;
    	// From inside a timer task curRun is the timer's runnable, so this queues it once more as
    	// a plain task. No notify is needed because the caller is the loop itself.
    	return task == null ? false : cur.addLast(task);
    }
    
    /**<p> 当前执行的定时器任务...
     * <br> or Null
     * </p>*/
    public static final VTimerTask curTimerTask(){
    	VThreadLoop cur = curLoop();
    	// curNode is set only while exeRunTask runs, so this is null inside plain tasks.
    	return cur == null ? null : cur.curNode;
    }
    
    /**<p> 取消当前的定时器任务...
     * <br> 仅当在本Loop中调用
     * <br> 仅当curTimerTask()不为null
     * <br> result false: 未能取消
     * </p>*/
    public static final boolean cancelTask(){
    	VThreadLoop cur = curLoop();
    	if (cur == null) { return false; }
    	VTimerTask task = cur.curNode;
    	// Cancelling a repeating task here makes newExpireTime return false, so it is not re-added
    	// after this run.
    	return task == null ? false : task.cancel();
    }
    
    /**<p> 当前VLoop.
     * </p>*/
    public static final VThreadLoop curLoop(){
    	Thread cur = Thread.currentThread();
    	// An exact class match; because the class is final it behaves like instanceof.
    	return cur.getClass() == VThreadLoop.class ? (VThreadLoop) cur : null;
    }
    
	public VThreadLoop(){
		this(false);
	}
	
	/**构造函数
	 * <p> daemon 是否为守护线程，默认：false
	 * </p>*/
	public VThreadLoop(boolean daemon){
		this("VThreadLoop-".concat(String.valueOf(nextNumId())), daemon);
	}
	
	public VThreadLoop(String name, boolean daemon){
		super(name, daemon);
	}
	
	/**<p> 线程开始的接口
	 * <br> 注意：必须且只能调用一次
	 * </p>*/
	@Override
	public synchronized final void start() {
		// The flags are set before super.start so the new thread sees isLoop and isRun true on its
		// first check.
		this.isLoop = this.isRun = this.isInit = true;
		this.isWait = false;
		this.waitable = true;
		super.start();
	}

	@Override
	public boolean isInit() {
		return this.isInit;
	}
	
	/**<p> 是否已经运行结束并结束线程
	 * </p>*/
	@Override
	public boolean isDestory() {
		// True only after start has been called and destory has cleared isRun.
		return this.isInit && !this.isRun;
	}

	/**<p> 结束运行任务并结束线程
	 * </p>*/
	@Override
	public final void destory() {
		this.isRun = false;
		_notify();
	}

	@Override
	public void destoryNow() {
		destory();
		this.isLoop = false;
	}

	/**<p> 执行一个Runnable
	 * </p>*/
	@Override
	public final void execute(Runnable r) {
		if (addLast(r)) {
			_notify();
		}
	}
	
	/**<p> 添加到队列头，优先执行
	 * </p>
	 * @param r*/
	public final void executeFirst(Runnable r){
		if (addFirst(r)) {
			_notify();
		}
	}
	
	/**<p> 执行一个Callable
	 * </p>*/
	public final <T> VFuture<T> execute(Callable<T> c){
		VFutureCallable<T> f = new VFutureCallable<>(c); execute(f);
		return f;
	}
	
	public final <T> VFuture<T> executeFirst(Callable<T> c){
		VFutureCallable<T> f = new VFutureCallable<>(c); executeFirst(f);
		return f;
	}
	
	/**<p> 执行一个Runnable，并以指定的结果作为返回值
	 * </p>*/
	public final <T> VFuture<T> execute(Runnable r, T res){
		VFutureRunner<T> f = new VFutureRunner<>(r, res); execute(f);
		return f;
	}
	
	public final <T> VFuture<T> executeFirst(Runnable r, T res){
		VFutureRunner<T> f = new VFutureRunner<>(r, res); executeFirst(f);
		return f;
	}

	/**<p> 添加Runnable任务在队列尾
	 * </p>*/
	private final boolean addLast(Runnable r){
		if (this.isRun) {
			this.tasks.addLast(r); return true;
		} else {
			return false;
		}
	}
	
	private final boolean addFirst(Runnable r){
		if (this.isRun) {
			this.tasks.addFirst(r); return true;
		} else {
			return false;
		}
	}
	
	public final VTimerTask schedule(Runnable r, long delay){
		return schedule(r, delay, 0);
	}
	
	public final boolean isCurLoop(){
		return currentThread() == this;
	}
	
	/**<p> 添加一个定时器任务, 返回定时器任务（可用来取消定时器任务）
	 * </p>*/
	public final VTimerTask schedule(Runnable r, long delay, long repeat){
		if (this.isRun) {
			// Negative delays become 0, and a repeat of 0 or less makes the task run once.
			// Example: delay 100, repeat 50 at time T gives expiries T+100, T+150, T+200 and so
			// on.
			TaskNode node = new TaskNode(r, repeat, System.currentTimeMillis() + (delay > 0 ? delay : 0));
			// On the loop thread the node is inserted directly. Other threads hand it over at the
			// front of the deque, so it is queued before already waiting Runnables.
			if (this == currentThread()) {
				timerTasks.add(node);
			} else {
				addFirst(new AddTaskRunner(timerTasks, node));
				_notify();
			}
			// The node is returned before the loop has inserted it, so cancelling it early still
			// causes it to be skipped when it reaches the head.
			return node;
		} else {
			return null;
		}
	}
	
	private static final class AddTaskRunner implements Runnable {
		private final TimerTaskQueue timerTasks;
		private final TaskNode node;
		public AddTaskRunner(TimerTaskQueue timerTasks, TaskNode node){
			this.timerTasks = timerTasks;
			this.node = node;
		}
		public final void run() {
			this.timerTasks.add(this.node);
		}
	}
	
	private final void _notify(){
		synchronized (tasks) {// 防止wait方法体第一句尚未执行此处就执行了notify导致线程持续等待
			// If the loop is not waiting yet, clearing waitable makes its next _wait return at
			// once, so a task added between an empty poll and the wait is not slept through.
			if (this.isWait) {
				tasks.notify();
			} else {// 下一次wait时waitable为false则不wait直接返回
				this.waitable = false;
			}
		}
	}
	
	private final void _wait(long millis){
		synchronized (tasks) {// 同步以防止刚刚_notify就wait
			if (this.waitable) {
				this.isWait = true;
				try {
					// A wait of at least 1 ms keeps a zero or negative remaining time from
					// becoming wait(0), which would block until notified.
					tasks.wait(millis >  1 ? millis : 1);
				} catch (InterruptedException e) {}
				this.isWait = false;
			} else {// 防止刚刚_notify就wait
				// Consumes one pending notify and re-arms waiting for the following pass.
				this.waitable = true;
			}
		}
	}
    
	@Override
	public final void run0() {
		// 任务开始时间 <= 当前时间 则需要执行 ...
		Runnable run; long waitMs = 25; TaskNode node; TimerTaskQueue q = this.timerTasks;
		ConcurrentLinkedDeque<Runnable> ts = this.tasks;
		while (this.isLoop) {
			if ((run = ts.pollFirst()) == null) {
				// The default sleep is 25 ms; the timer loop below shortens it to the time left on
				// the earliest pending task.
				waitMs = 25;
			} else {
				exeRun(run);
			}
			// Timer tasks stop once destory clears isRun, while queued Runnables keep draining
			// until a poll comes back empty.
			while (this.isRun && (node = q.first()) != null) {
				if (node.isCancel) {// 有cancel==true的
					q.pop(); continue;// 跳过执行此节点, 准备执行下个节点
				}
				// Because the queue stays ordered by compareTo, stopping at the first task that is
				// not due leaves every later one pending too.
				if ((waitMs = node.expireTime - System.currentTimeMillis()) < 1) {
					q.pop(); exeRunTask(node);// 执行定时器任务
					// Expiry moves forward from the previous expiry, not from when the run
					// finished, so a late task can fall due again within the same pass.
					if (node.newExpireTime()) {
						q.add(node);
					}// 若跳过，则cancel状态就是要移除
				} else {
					break;// 并非 < 1 则结束定时器while
				}
			}
			if (run == null) {
				if (this.isRun) {
					_wait(waitMs);
				} else {
					// After destory with the deque empty, the loop exits and VThread.run performs
					// cleanup.
					break;
				}
			}
		}
	}

	private final void exeRun(final Runnable run){
		this.curRun = run;
		try {
			run.run();
		} catch (Throwable cause) {
			handleException(run, cause);
		}
		// This is skipped only if handleException itself throws; in that case the throwable
		// escapes run0 to VThread.cause.
		this.curRun = null;
	}
	
	private final void exeRunTask(final TaskNode node){
		this.curNode = node;
		exeRun(node.runnable);
		this.curNode = null;
	}
	
	private final void handleException(Runnable run, Throwable cause){
		if (run instanceof VRunnable) {
			((VRunnable) run).cause(cause);// 由任务自身处理异常
		} else {
			Thread.UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
			if (handler == null) {
				// ThreadGroup implements UncaughtExceptionHandler, so the group takes the
				// exception when the thread has no handler of its own.
				handler = getThreadGroup();// 交由线程组处理
			}
			handler.uncaughtException(this, cause);
		}
	}
    
	private static final class TimerTaskQueue extends SimpleNodeQueue<TaskNode> {
		public final TaskNode first(){
			return firstNode();
		}
		
		public final TaskNode pop(){
			return popFirstNode();
		}
		
		public final void add(TaskNode node){
			addNodeSort(node);
		}
	}
	
	private static final class TaskNode extends VNode<TaskNode> implements VTimerTask {
		final Runnable runnable;
		final long period;// <=0则忽略, 到期时间加period开始继续执行,每次都会不断加...
		long expireTime;// 下一任务时间 = 上一任务时间 + 任务重复间隔
		volatile boolean isCancel;// 并发取消后的可见性
		public TaskNode(Runnable runnable, long period, long expireTime){
			this.runnable = runnable;
			this.period = period;
			this.expireTime = expireTime;
			this.isCancel = false;
		}
		
		public final int compareTo(TaskNode node){
			// Orders by expiry only; equal expiries compare as 0.
			return this.expireTime < node.expireTime ? -1 : this.expireTime == node.expireTime ? 0 : 1;
		}
		
		public final boolean cancel(){
			if (this.isCancel) {
				return false;
			} else {
				// The flag is volatile so a cancel from another thread is seen by the loop on its
				// next head check.
				this.isCancel = true;
				return true;
			}
		}
		
		/** 如果period > 0则newExpireTime. */
		public final boolean newExpireTime(){
			if (this.period > 0) {
				if (this.isCancel) {
					return false;
				} else {
					this.expireTime += this.period;
					return true;
				}
			}
			return false;
		}

		@Override
		public final Runnable runnable() {
			return this.runnable;
		}
		
		@Override
		public final boolean isCancel() {
			return this.isCancel;
		}
	}
	
	/**<p> 定时器任务
	 * </p>*/
	public interface VTimerTask {
		/**<p> 取消成功: true
		 * </p>*/
		public boolean cancel();
		
		public boolean isCancel();
		
		public Runnable runnable();
	}
}
