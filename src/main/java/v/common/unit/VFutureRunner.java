/*
 * Adapts a Runnable to VFuture: call() runs it and then yields the preset result, which lets
 * result-less work still complete with a value.
 */
package v.common.unit;

/**执行Runnable并返回固定结果的VFuture
 * @param <T>
 */
public final class VFutureRunner<T> extends VFuture<T>{
	private final Runnable run;
	private final T callResult;
	
	public VFutureRunner(Runnable run,T callResult) {
		super();
		this.run = run;
		this.callResult = callResult;
	}
	
	public VFutureRunner(Runnable run,T callResult,PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		this.run = run;
		this.callResult = callResult;
	}
	
	@Override
	protected T call() throws Throwable {
		run.run();
		// Reached only if run() returned normally; an exception from run() skips this preset
		// value.
		return callResult;
	}
	
	@Override
	public int hashCode() {
		return run.hashCode();
	}
}
