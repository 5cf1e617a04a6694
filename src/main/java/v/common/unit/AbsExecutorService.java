/*
 * Base for the project's thread pools: it supplies the ExecutorService behaviour on top of two
 * subclass hooks, threads() and remainTasks(), and routes every submission through execute().
 * submit wraps a task in a VFuture and passes that same object to execute, so running the task
 * completes the returned future. invokeAll and invokeAny are built on submit plus VFuture.sync and
 * callbacks. Termination checks only look at whether the subclass's threads are still alive, and
 * shutdown maps onto destory/destoryNow.
 */
package v.common.unit;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable;
import v.Shutdownable;
import v.VObject;
import v.VRunnable;

/**
 * 线程池抽象父类
 * 
 *
 */
public abstract class AbsExecutorService
	implements VObject, ExecutorService, Shutdownable {
	
	/**
	 * Shared by every instance and changed only inside the synchronized incId, so each executor
	 * gets a distinct id starting at 1.
	 */
	private static int INC_ID = 0;
	/** 执行器id */
	protected final int executorId = incId();
	/** 异常handler */
	protected Thread.UncaughtExceptionHandler exHandler;
	protected volatile boolean isDestory = false;
	
	private static final synchronized int incId() {
		return ++INC_ID;
	}

	/**
	 * Double-checked flag: only the one caller that flips it gets true, so shutdown work guarded
	 * by this runs once; the unlocked first read works because isDestory is volatile.
	 */
	protected final boolean destory0() {
		if (isDestory) return false;
		synchronized (this) {
			if (isDestory) return false;
			isDestory = true;
		}
		return true;
	}

	@Override
	public final boolean isInit() {
		return true;
	}

	@Override
	public final boolean isDestory() {
		return isDestory;
	}

	public final Thread.UncaughtExceptionHandler getExceptionHandler() {
		return this.exHandler;
	}

	/**
	 * 设置异常处理器
	 * 
	 * @param exHandler 非Null优先使用:覆盖线程自己的异常处理器
	 */
	public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {
		this.exHandler = exHandler;
	}

	/**
	 * A VRunnable receives its own failure through cause and no handler is consulted; otherwise
	 * the executor-wide handler takes precedence, and the thread's own handler is used only when
	 * none was set.
	 */
	protected final void handleException(Thread t, Runnable r, Throwable e) {
		if (r instanceof VRunnable) {
			((VRunnable)r).cause(e);
		}else {
			Thread.UncaughtExceptionHandler exh = this.exHandler;
			if(exh == null) exh = t.getUncaughtExceptionHandler();
			exh.uncaughtException(t, e);
		}
	}
	
	@Override
	public final boolean isTerminated() {
		for(Thread t : this.threads()) if(t.isAlive()) return false;
		return true;
	}

	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit)
		throws InterruptedException {
		// All joins share one budget, and each join subtracts the time it took; i counts threads
		// reached. With timeout 0 and two threads the loop breaks at once and returns false, while
		// with no threads it returns true.
		long wait = unit.toMillis(timeout);
		long t;
		Collection<? extends Thread> threads = this.threads();
		int i = 0, c = threads.size();
		for(Thread tt : threads) {
			if(wait <= 0) break;
			if(tt.isAlive()) {
				t = System.currentTimeMillis();
				tt.join(wait);
				wait -= System.currentTimeMillis() - t;
				if(tt.isAlive()) return false;
			}i++;
		}return i == c;
	}
	
	protected abstract <T extends Thread> Collection<T> threads();

	@Override
	public final void shutdown() {
		this.destory();
	}

	@Override
	public final boolean isShutdown() {
		return this.isDestory();
	}

	@Override
	public final List<Runnable> shutdownNow() {
		this.destoryNow();
		return this.remainTasks();
	}
	
	/**
	 * 返回剩余任务
	 * @return
	 */
	protected abstract List<Runnable> remainTasks();
	
	@Override
	public final <T> VFuture<T> submit(Callable<T> task) {
		VFutureCallable<T> work = new VFutureCallable<T>(task);
		this.execute(work);
		return work;
	}
	
	@Override
	public final <T> VFuture<T> submit(Runnable task, T result) {
		VFutureRunner<T> run = new VFutureRunner<T>(task, result);
		this.execute(run);
		return run;
	}

	@Override
	public final Future<?> submit(Runnable task) {
		return this.submit(task, null);
	}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
		throws InterruptedException {
		return this.invokeAll(tasks, 0L);
	}
	
	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, 
		long timeout, TimeUnit unit)
		throws InterruptedException {
		return this.invokeAll(tasks, unit.toMillis(timeout));
	}
	
	private final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, 
		long timeout) throws InterruptedException {
		// A non-positive timeout means wait for every task; timeout is forced to 1 only so the
		// loop condition holds, and it is never decremented in this mode.
		boolean isWaitAll = false;
		if(timeout < 1) {// 无限等待
			isWaitAll = true;
			timeout = 1L;
		}
		long t;
		List<Future<T>> futures = new LinkedList<Future<T>>();
		for(Callable<T> t0 : tasks) {
			futures.add(this.submit(t0));
		}
		Iterator<Future<T>> fri = futures.iterator();
		VFuture<T> f;
		// Futures are awaited in submission order on one shared budget: with 500 ms, a first task
		// taking 300 ms leaves 200 ms for the second, and once the budget reaches 0 the rest are
		// not awaited.
		while(fri.hasNext() && timeout > 0){
			f = (VFuture<T>)fri.next();
			if(isWaitAll) {//无限等待
				f.sync();
			}else {
				t = System.currentTimeMillis();
				f.sync(timeout);
				timeout -= System.currentTimeMillis() - t;
			}
		}
		cancelAll(futures);// 取消超时未完成的任务
		return futures;
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) 
		throws InterruptedException, ExecutionException {
		try {
			return this.invokeAny(tasks, 0L);
		} catch (TimeoutException e) {
			return null;
		}
	}
	
	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, 
		long timeout, TimeUnit unit)
		throws InterruptedException, ExecutionException, TimeoutException {
		return this.invokeAny(tasks, unit.toMillis(timeout));
	}
	
	/**
	 * invokeAny
	 * 
	 */
	private final <T> T invokeAny(Collection<? extends Callable<T>> tasks, 
		long timeout)
		throws InterruptedException, ExecutionException, TimeoutException {
		// remain starts at the task count so onResult can tell when every task has failed;
		// submission stops early once a result is in, since a future that finished before
		// addCallback fires the callback immediately.
		InvokeAnyCallback<T> callback = new InvokeAnyCallback<T>(tasks.size());
		List<Future<T>> futures = new LinkedList<Future<T>>();
		for(Callable<T> t0 : tasks) {
			if(callback.isFinish()) break;
			futures.add(this.submit(t0).addCallback(callback));
		}
		callback.sync(timeout);
		cancelAll(futures);// 取消其余的任务
		// With timeout 0 the sync above waits without limit, so this branch is skipped; with a
		// positive timeout, having no result after the wait is reported as a timeout.
		if(!callback.isFinish() && timeout > 0) throw new TimeoutException();
		return callback.hr().get();
	}
	
	/**
	 * 倒序取消: 先取消排队的任务, 再中断运行中的任务
	 */
	private static final <T> void cancelAll(List<Future<T>> futures) {
		for(ListIterator<Future<T>> i = futures.listIterator(futures.size()); i.hasPrevious();) i.previous().cancel(true);
	}
	
	/**
	 * InvokeAny的回调类
	 * 获取第一个成功的任务, 全部失败时取最后一个
	 * 
	 * @param <T>
	 */
	private static final class InvokeAnyCallback<T>
		implements Promiseable.PromiseCallback<VFuture<T>> {
		/** 结果promise */
		protected final SimplePromise<Future<T>> promise = new SimplePromise<Future<T>>();
		/** 尚未失败的任务数: 全部失败时取最后一个 */
		private int remain;
		
		InvokeAnyCallback(int remain) {
			this.remain = remain;
		}
		
		@Override
		public synchronized void onResult(VFuture<T> hr) {
			// A success completes the promise at once; because of the &&, a failure only
			// decrements remain, and the failure that brings it to 0 completes it. With 3 tasks
			// where two fail, the third completes it whether or not it fails. Later calls are
			// ignored once the promise has finished.
			if(hr.isDone() && (hr.error() == null || --remain == 0)) promise.succ(hr);
		}
		
		public final boolean isFinish() {
			return promise.isFinish();
		}
		
		public final boolean sync(long ms) throws InterruptedException {
			return promise.sync(ms).isFinish();
		}
		
		public final Future<T> hr() {
			return promise.hr();
		}
		
	}
}
