/*
 * Runs call() at most once, on whichever thread invokes run, and records the value or the thrown
 * error as the outcome that the Future methods expose. A single volatile status moves from WAIT to
 * RUNNING to DONE, or from WAIT straight to CANCELLED. Each change is double-checked under the
 * object's monitor, so only one caller wins each step. The winning finish stores result and error
 * and calls _notifyAll inside the lock, then calls callback after it, so callback runs once per
 * future. get waits through sync until the status is past RUNNING.
 */
package v.common.unit;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Promiseable;

/**并行计算抽象类
 * @param <T>
 */
public abstract class VFuture<T> extends AbsPromise<VFuture<T>> implements Runnable,Future<T>,Promiseable<VFuture<T>>{
	/**
	 * The order of these values matters, because isFinish treats every value above RUNNING as
	 * terminal.
	 */
	private static final byte WAIT 			= 0;
	private static final byte RUNNING 		= 1;
	private static final byte DONE 			= 2;
	private static final byte CANCELLED 	= 3;

	private volatile byte status  = WAIT;
	
	private T result;
	private Throwable error;
	private Thread exeThread;
	
	public VFuture() {
		super();
	}

	public VFuture(PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
	}

	//运行结束后回调
	@Override
	public final void run() {
		if(setRunning(Thread.currentThread())){
			T t = null;
			Throwable e = null;
			try {
				t = call();
			} catch (Throwable t0) {
				e = t0;
			}
			// Only the thread that set RUNNING reaches this, and an exception from call is stored
			// as error instead of escaping run.
			finish(t, e,RUNNING,DONE);
		}
	}
	
	private final boolean setRunning(Thread thread){
		if(status == WAIT){
			synchronized(this){
				if(status != WAIT){
					return false;
				}
				exeThread = thread;
				status = RUNNING;
				return true;
			}
		}
		return false;
	}
	
	//调用运算
	protected abstract T call() throws Throwable;

	@Override
	public final boolean cancel(boolean mayInterrupted){
		// A running task cannot be cancelled: this returns false even after interrupting, and the
		// task still ends as DONE.
		if(status == RUNNING){
			//TODO 中断线程，不一定能中断掉,业务需要自己处理中断。
			if(mayInterrupted){
				synchronized(this){
					if(status == RUNNING) exeThread.interrupt();
				}
			}
			return false;
		}
		// 取消
		return finish(null, null,WAIT, CANCELLED);
	}
	
	private boolean finish(T result,Throwable error,byte expectStatus,byte newStatus){
		if(status == expectStatus){
			synchronized(this){
				if(status == expectStatus){
					this.result = result;
					this.error = error;
					this.status = newStatus;
					_notifyAll();
				}else{
					return false;
				}
			}
			callback();
			return true;
		}
		return false;
	}

	@Override
	public final boolean isCancelled() {
		return status == CANCELLED;
	}
	
	@Override
	public final boolean isDone() {
		return status == DONE;
	}
	
	// DONE 和 CANCELLED 都代表结束
	public final boolean isFinish(){
		return status > RUNNING;
	}
	
	public final Throwable error() {
		return error;
	}

	@Override
	public final T get() throws InterruptedException, ExecutionException {
		sync();
		return get0();
	}
	
	@Override
	public final T get(long timeout, TimeUnit unit) throws InterruptedException,ExecutionException, TimeoutException {
		if(isFinish())
			return get0();
		if(sync(unit.toMillis(timeout)).isFinish()){
			return get0();
		}else{
			throw new TimeoutException();
		}
		
	}

	/**
	 * status is read before error and result, so the volatile read makes the values written before
	 * the status change visible here. A null result with no error is returned as it is.
	 */
	private final T get0() throws ExecutionException {
		if(status == CANCELLED)
			throw new CancellationException();
		if(error == null)
			return result;
		else
			throw new ExecutionException(error);
	}
	
}
