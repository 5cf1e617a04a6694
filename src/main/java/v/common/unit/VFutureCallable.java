/*
 * Adapts a Callable to VFuture: call() hands back whatever the wrapped Callable returns and lets
 * its exceptions propagate unchanged.
 */
package v.common.unit;

import java.util.concurrent.Callable;

/**包装Callable的VFuture
 * @param <T>
 */
public final class VFutureCallable<T> extends VFuture<T>{
	private final Callable<T> callable;
	
	public VFutureCallable(Callable<T> callable) {
		super();
		this.callable = callable;
	}

	public VFutureCallable(Callable<T> callable,PromiseCallback<VFuture<T>>... callbacks) {
		super(callbacks);
		this.callable = callable;
	}

	@Override
	protected T call() throws Throwable {
		return callable.call();
	}
	
	@Override
	public int hashCode() {
		// Hash follows the wrapped Callable, so two wrappers of one Callable hash alike.
		return callable.hashCode();
	}

}
