/*
 * Grows and shrinks a pool of Worker threads around one shared task queue. Each submission is
 * queued. When the queued count exceeds taskThreshold and the pool is below maxTotal, one more
 * worker is started; otherwise a submission into an empty queue wakes a sleeping worker. Workers
 * back off as in the fixed-size executor. After idleTime of accumulated idling, a worker asks
 * handleIdleWorker to retire it while more than minIdle remain. workerSize, taskThreshold and
 * incWorkerId change only while the tasks monitor is held.
 */
package v.common.unit;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;

public class VStandardExecutor extends AbsExecutorService{
	private static final int YIELD_COUNT = 100;
	private static final int STOP_COUNT = 600;
	private static final int WAIT_MS = 25;
	private static final long MIN_IDLE_TIME = 500;
	private static final long MAX_IDLE_TIME = 1800000;//半个小时
	
	protected final ConcurrentLinkedQueue<Runnable> tasks;
	protected final AtomicInteger taskSize;
	protected final ConcurrentLinkedQueue<Worker> workers;
	protected int incWorkerId;
	protected int workerSize;
	protected final int minIdle;
	protected final int maxTotal;
	protected final long idleTime;
	protected final int workerTaskFactor;
	protected int taskThreshold;
	protected volatile int waitable;
	
	/**
	 * Example: factor 8 with 2 workers gives 32, so a third worker starts once more than 32 tasks
	 * are queued; with 3 workers the bar is 72.
	 */
	private static final int caculateThreshold(int workerSize,int workerTaskFactor){
		return workerSize*workerSize*workerTaskFactor;
	}

	public VStandardExecutor(int initNum,int maxNum) {
		this(initNum,initNum,maxNum,3000);
	}
	
	public VStandardExecutor(int initNum, int minIdle,int maxNum) {
		this(initNum, minIdle,maxNum, 3000);
	}
	
	public VStandardExecutor(int initNum,int minIdle,int maxNum,long idleTime) {
		this(initNum, minIdle,maxNum, idleTime,8);
	}
	
	public VStandardExecutor(int initNum,int minIdle,int maxNum,long idleTime,int workerTaskFactor) {
		tasks = new ConcurrentLinkedQueue<Runnable>();
		workers = new ConcurrentLinkedQueue<VStandardExecutor.Worker>();
		taskSize = new AtomicInteger(0);
		incWorkerId = 0;
		workerSize = 0;
		this.minIdle = minIdle>0?minIdle:0;
		this.maxTotal = maxNum>1?maxNum:1;
		// Clamped to the range 500..1800000 ms: 100 becomes 500, and 3000 stays 3000.
		this.idleTime = idleTime>MIN_IDLE_TIME?(idleTime < MAX_IDLE_TIME?idleTime:MAX_IDLE_TIME):MIN_IDLE_TIME;
		this.workerTaskFactor = workerTaskFactor>1?workerTaskFactor:1;
		taskThreshold = 0;
		waitable = 0;
		init(initNum);
	}
	
	private void init(int initNum) {
		if(initNum > 0){
			synchronized(tasks){
				for(int i=0;i<initNum;i++){
					addWorker();
				}
			}
		}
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
	
	@Override
	public void execute(Runnable runnable) {
		// After destory, new tasks are dropped silently rather than rejected.
		if(isDestory){
			return;
		}
		int size = addTask(runnable);
		// Checked once without the lock, then again under it, because another thread may have
		// added a worker meanwhile. When a worker is added, the wake-up of sleeping workers is
		// skipped.
		if(taskSize.get() > taskThreshold && workerSize < maxTotal){
			synchronized(tasks){
				if(taskSize.get() > taskThreshold){
					if(workerSize < maxTotal){
						addWorker();
					}else{
						return;
					}
				}else{
					return;
				}
			}
		}else if(size < 2) {
			checkWorkers();
		}
	}
	
	public final int taskSize(){
		return taskSize.get();
	}
	

	@Override
	protected List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(tasks);
	}
	
	@Override
	protected Collection<Worker> threads() {
		return workers;
	}

	//如果所有线程都已经睡眠了-》为了节省资源，新任务加入队列的时候，唤醒一个。
	//没有线程时则创建一个。
	private final void checkWorkers(){
		synchronized(tasks){
			// With no workers, as after all of them retire under minIdle 0 or after initNum 0,
			// queued tasks would never run, so one worker is created.
			if(workerSize < 1){
				addWorker();
			}else{
				if(waitable < 1){
					waitable = 16;
					tasks.notify();
				}
			}
		}
	}
	
	private final void addWorker(){
		String name = "VStandardExecutor-"+executorId+"-" + (incWorkerId++);
		Worker worker = new Worker(this, name);
		workers.add(worker);
		workerSize++;
		taskThreshold = caculateThreshold(workerSize,workerTaskFactor);
		worker.start();
	}
	
	protected void handleIdleWorker(Worker worker){
		// Returns without retiring while the pool is at or below minIdle; the worker keeps idling
		// and calls again on each later idle round.
		if(workerSize <= minIdle){
			return;
		}
		synchronized(tasks){
			if(workerSize <= minIdle){
				return;
			}else{
				workerSize--;
				taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
			}
		}
		// The counts were already lowered; the worker is stopped through isRun only if it was
		// still in the queue.
		if(workers.remove(worker)){
			worker.destory();
		}
	}
	
	private int addTask(Runnable runnable) {
		tasks.add(runnable);
		return taskSize.incrementAndGet();
	}
	
	protected Runnable popTask(){
		Runnable t = tasks.poll();
		if(t != null){
			taskSize.getAndDecrement();
		}
		return t; 
	}
	
	private void _notifyAllWorker(){
		synchronized(tasks){
			waitable = 16;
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
		return idleCount < Integer.MAX_VALUE?++idleCount:idleCount;
	}
	
	private final static class Worker extends VThread implements Destoryable{
		protected final VStandardExecutor executor;
		protected volatile boolean isRun;
		
		public Worker(VStandardExecutor executor,String name) {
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
			VStandardExecutor executor = this.executor;
			int idleCount = 0;
			final long idleTime = executor.idleTime;
			// Sums the wall time spent in _workerWait since the last task, and is reset whenever a
			// task is taken.
			long totalIdielTime = 0;
			while(isRun){
				 Runnable task ;
				 if((task=executor.popTask()) != null){
					idleCount = 0;
					totalIdielTime =0;
					try {
						task.run();
					} catch (Throwable e) {
						executor.handleException(this, task, e);
					}
				 }else{
					 if(executor.isDestory){
						 break;
					 }else{
						 long start = System.currentTimeMillis();
						 idleCount = executor._workerWait(idleCount);
						 totalIdielTime += (System.currentTimeMillis() - start);
						 if(totalIdielTime > idleTime){
							 executor.handleIdleWorker(this);
						 }
					 }
				 }
			}
		}
	}
}
