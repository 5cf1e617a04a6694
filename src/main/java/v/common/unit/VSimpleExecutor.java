/*
 * Runs submitted tasks on a fixed number of Worker threads, all started in the constructor, which
 * poll one shared lock-free queue. An idle worker backs off in stages through _workerWait: plain
 * retries, then yields, then short parks, then timed waits on the tasks monitor. waitable counts
 * wake-up tokens: execute refills it to coreNum when the queue was empty, and a worker that sees
 * it positive consumes one on its next idle call.
 */
package v.common.unit;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.Shutdownable;
import v.VContext;
import v.VObject;

/**固定线程池系统.
 */
public class VSimpleExecutor extends AbsExecutorService implements VObject,Shutdownable{
	private static final int YIELD_COUNT = 100;
	private static final int STOP_COUNT = 600;
	private static final int WAIT_MS = 25;
	
	protected final ConcurrentLinkedQueue<Runnable> tasks;
	protected final AtomicInteger taskSize;
	protected final List<Worker> workers;
	protected final int coreNum;
	protected volatile int waitable;
	
	public VSimpleExecutor() {
		this(VContext.CORE_NUM);
	}
	
	public VSimpleExecutor(int core) {
		// Zero or negative counts become one worker.
		if(core<=1){
			core = 1;
		}
		tasks = new ConcurrentLinkedQueue<Runnable>();
		waitable = 0;
		taskSize = new AtomicInteger(0);
		workers = new LinkedList<VSimpleExecutor.Worker>();
		coreNum = core;
		for(int i=0;i<core;i++){
			workers.add(new Worker(this, "VSimpleExecutor-"+executorId+"-"+i));
		}
		for(Thread t:workers){
			t.start();
		}
	}

	@Override
	public void execute(Runnable runnable) {
		if(isDestory){
			throw new RuntimeException("executor destoryed.");
		}
		// getAndIncrement returns the size before this task, so a wake-up is sent only when the
		// queue was empty.
		if(addTask(runnable) < 1){
			_notifyWorker();
		}
	}
	
	private int addTask(Runnable runnable) {
		tasks.add(runnable);
		return taskSize.getAndIncrement();
	}
	
	protected Runnable popTask(){
		Runnable t = tasks.poll();
		if(t != null){
			taskSize.getAndDecrement();
		}
		return t; 
	}
	
	@Override
	public void destory() {
		destory0();
	}
	
	@Override
	public void destoryNow() {
		if(destory0()){
			for(Worker w:workers){w.destory();}
			_notifyAllWorker();
		}
	}
	
	
	public final int taskSize() {
		return taskSize.get();
	}
	
	public final int coreNum() {
		return coreNum;
	}
	
	@Override
	protected Collection<Worker> threads() {
		return workers;
	}

	@Override
	protected final List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(tasks);
	}
	
	private void _notifyWorker(){
		synchronized(tasks){
			// Notifies only when no tokens remain, so repeated submissions don't wake workers that
			// were already signalled.
			if(waitable < 1){
				tasks.notify();
				waitable = coreNum;
			}
		}
	}
	
	private void _notifyAllWorker(){
		synchronized(tasks){
			waitable = coreNum;
			tasks.notifyAll();
		}
	}
	
	private boolean _wait(){
		if(waitable > 0){
			return true;
		}
		synchronized(tasks){
			if(waitable > 0){
				return true;
			}else{
				try {
					tasks.wait(WAIT_MS);
				} catch (InterruptedException e) {
					
				}
				return false;
			}
		}
	}
	
	// 空闲计数递增：先 yield，再 parkNanos 自旋，最后在 tasks 上 wait
	protected int _workerWait(int idleCount) {
		// Example: idleCount 0..2 returns at once, 3..100 yields, 101..600 parks about 10
		// microseconds, and above 600 waits up to 25 ms. Returning -1 makes the next call consume
		// a token and return 0, restarting the cheap stages.
		if(idleCount > STOP_COUNT){
			if(_wait()){
				return -1;
			}
		}else if(idleCount > YIELD_COUNT){
			LockSupport.parkNanos(10000L);
			if(waitable > 0){
				return -1;
			}
		}else if(idleCount > 2){
			Thread.yield();
		}else if(idleCount == -1){
			synchronized(tasks){
				waitable--;
			}
		}
		// Saturates at Integer.MAX_VALUE, so a long-idle counter cannot wrap to a negative value.
		return idleCount < Integer.MAX_VALUE?++idleCount:idleCount;
	}
	
	private final static class Worker extends VThread implements Destoryable{
		final VSimpleExecutor executor;
		volatile boolean isRun;
		
		Worker(VSimpleExecutor executor,String name) {
			super(name, true);
			this.executor = executor;
			isRun = true;
		}
		
		@Override
		public void destory() {
			isRun = false;
		}
		
		@Override
		public void run0() {
			VSimpleExecutor executor = this.executor;
			int idleCount = 0;
			while(isRun){
				 Runnable task ;
				 if((task=executor.popTask()) != null){
					 try {
						idleCount = 0;
						task.run();
					} catch (Throwable e) {
						executor.handleException(this, task, e);
					}
				 }else{
					 // After destory, workers keep taking queued tasks and exit only once the
					 // queue is empty; destoryNow stops them sooner through isRun.
					 if(executor.isDestory){
						 break;
					 }else{
						 idleCount = executor._workerWait(idleCount);
					 }
				 }
			}
		}
	}
}
