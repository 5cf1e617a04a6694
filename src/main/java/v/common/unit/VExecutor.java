/*
 * Spreads tasks over a fixed array of VThreadLoop workers, picking one by hash so that tasks with
 * equal hashes always go to the same worker. The constructor builds and starts every worker. The
 * execute, submit and schedule calls all route through hashWorker, or through the caller's own
 * loop in the local variants. The destroy methods stop the workers only when destory0 returns
 * true.
 */
package v.common.unit;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import v.VContext;

/**
 * 按HASH均分线程池
 * 
 */

public final class VExecutor
				extends AbsExecutorService
{
	
	private final VThreadLoop[] workers;
	private final List<VThreadLoop> threads;
	
	/**
	 * The worker count is a power of two, so hash & mask always lands in range, even for negative
	 * hashes.
	 */
	private final int mask;
	
	public VExecutor()
	{
		this(VContext.CORE_NUM_DOUBLE);
	}
	
	public VExecutor(int coreNum)
	{
		// Non-positive counts fall back to the default; the count is then rounded up to a power of
		// two, e.g. 6 gives numberOfLeadingZeros(5)=29, 1<<3 = 8 workers, mask 7.
		if (coreNum <= 0) {
			coreNum = VContext.CORE_NUM_DOUBLE;
		}
		//round up to a power of two
		coreNum = (1 << (32 - Integer.numberOfLeadingZeros(coreNum - 1)));
		
		//hash mask
		this.mask = coreNum - 1;
		
		//worker threads
		this.workers = new VThreadLoop[coreNum];
		this.threads = new LinkedList<>();
		
		for (int i=0; i<coreNum; ++i) {
			
			this.workers[i] = new VThreadLoop(
						"VExecutor-"+executorId+"-"+i, true);
			this.threads.add(this.workers[i]);
		}
		
		// All workers are created and listed before any of them is started.
		for (VThreadLoop d : this.workers) {
			d.start();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see v.common.unit.AbsExecutorService#setExceptionHandler(java.lang.Thread.UncaughtExceptionHandler)
	 */
	@Override
	public void setExceptionHandler(Thread.UncaughtExceptionHandler handler)
	{
		super.setExceptionHandler(handler);
		
		for (VThreadLoop d : this.workers) {
			d.setUncaughtExceptionHandler(handler);
		}
	}
	
	public final VThreadLoop hashWorker(final int hash)
	{
		return this.workers[hash & mask];
	}
	
	public final VThreadLoop worker(int index)
	{
		// Unlike hashWorker, the index is not masked and must be below coreNum().
		return this.workers[index];
	}
	
	/**
	 * async run
	 * 
	 * @param task
	 */
	@Override
    public final void execute(Runnable task)
	{
		// Routing by the task's own hashCode sends the same task object to the same worker every
		// time.
		this.execute(task.hashCode(), task);
	}
	
	public final void execute(int hash, Runnable task)
	{
		this.hashWorker(hash).execute(task);
	}
	
	public final void localExecute(Runnable task)
	{
		// When called from a worker loop thread, the task stays on that loop; other threads fall
		// back to hash routing.
		final VThreadLoop curLoop = VThreadLoop.curLoop();
		
		if(curLoop == null){
			
			this.execute(task);
		}else{
			
			curLoop.execute(task);
		}
	}
	
	public final <T> VFuture<T> submit(int hash, Callable<T> task)
	{
		// The future is itself the runnable that gets queued, so running it completes the returned
		// future.
		VFutureCallable<T> r = new VFutureCallable<T>(task);
		
		this.execute(hash, r);
		
		return r;
	}
	
	public final Future<?> submit(int hash, Runnable task)
	{
		return this.submit(hash, task, null);
	}
	
	public final <T> VFuture<T> submit(
						int hash, Runnable task, T result)
	{
		VFutureRunner<T> r = new VFutureRunner<T>(
						task, result);
		
		this.execute(hash, r);
		
		return r;
	}
	
	/**
	 * async run
	 * 
	 * @param task
	 * @param cycle
	 */
	public final VThreadLoop.VTimerTask schedule(
				Runnable task, long ms, long cycle)
	{
		return this.hashWorker(task.hashCode()).schedule(
				task, ms, cycle);
	}
	
	public final VThreadLoop.VTimerTask schedule(int hash,
			Runnable task, long ms, long cycle)
	{
		return this.hashWorker(hash).schedule(
				task, ms, cycle);
	}
	
	public final VThreadLoop.VTimerTask localschedule(
				Runnable task, long ms, long cycle)
	{
		final VThreadLoop curLoop = VThreadLoop.curLoop();
		
		if(curLoop == null){
			
			return this.schedule(task, ms, cycle);
		}else{
			
			return curLoop.schedule(task, ms, cycle);
		}
	}
	
	
	@Override
	public final void destory()
	{
		// destory0 gates the shutdown, so the workers are stopped only when it returns true.
		if(this.destory0()){
			
			for (VThreadLoop e : this.workers) {
				e.destory();
			}
		}
	}
	
	@Override
	public final void destoryNow()
	{
		if(this.destory0()){
			
			for (VThreadLoop e : this.workers) {
				e.destoryNow();
			}
		}
	}
	
	public final int coreNum()
	{
		return this.workers.length;
	}
	
	public final int mask()
	{
		return this.mask;
	}
	
	/*
	 * (non-Javadoc)
	 * @see v.common.unit.AbsExecutorService#threads()
	 */
	@Override
	protected Collection<VThreadLoop> threads()
	{
		return this.threads;
	}
	
	/*
	 * (non-Javadoc)
	 * @see v.common.unit.AbsExecutorService#remainTasks()
	 */
	@Override
	protected List<Runnable> remainTasks()
	{
		List<Runnable> res = new LinkedList<Runnable>();
		
		for (VThreadLoop e : this.workers) {
			// Collects the tasks still queued on each worker's own tasks collection.
			res.addAll(e.tasks);
		}
		
		return res;
	}
	
}
