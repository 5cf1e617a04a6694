/*
 * Runs a fixed ring of prebuilt objects through one producer stage and then stepSize consumer
 * lines in order, handing out long sequence numbers that item maps to a slot. A producer calls
 * product or tryProduct, fills item(idx), then calls finishProduct; a consumer of line k calls
 * consume(k) or tryConsume, uses item(idx), then calls finishConsume(k, idx). A slot must pass
 * every line before the producer may reuse it. Each stage claims numbers by compare-and-set on its
 * read counter, bounded by a limit that moveLimit pushes over slots whose state shows the earlier
 * stage is done. Threads that find nothing escalate from spinning to yielding, parking and waiting
 * on their stage's ThreadCtrl, which the previous stage notifies.
 */
package v.common.unit;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;

public final class SingleProductLine<T> implements
				VObject, Shutdownable
{

	/**
	 * Slot state meaning free for the producer; it is also the line number the producer stage
	 * passes to moveLimit, and a return value meaning the pipeline has stopped.
	 */
	public static final int IDX_DESTORY = -1;
	/**
	 * Returned by tryProduct or tryConsume when the spin budget runs out with nothing ready.
	 */
	public static final int IDX_EMTRY = -2;
	
	/**
	 * Thresholds for the counter in ThreadCtrl._wait: up to 2 is a busy spin, above YIELD_COUNT it
	 * parks PARK_NANO nanoseconds, above STOP_COUNT it waits WAIT_MS milliseconds on the monitor.
	 */
	public static final int YIELD_COUNT = 100;
	public static final int STOP_COUNT = 200;
	public static final int WAIT_MS = 10;
	public static final int PARK_NANO = 1000 * 20;
	
	public static final int MIN_CACHE_SIZE = 1 << 6;
	
	private final int stepSize, capacity, mask;
	
	private final T[] cache;
	/**
	 * Per-slot progress: IDX_DESTORY when free, 0 once the producer finishes, then one higher per
	 * finished line, so a value equal to a line's number marks the slot ready for that line.
	 */
	private final AtomicIntegerArray states;
	/**
	 * Exclusive bound for the producer's sequence numbers; it starts at capacity and grows by one
	 * each time a slot clears every line.
	 */
	private final AtomicLong pMaxLimit;
	/**
	 * line[0] is the producer's counter pair, so line k's consumers are bounded by line[k].read
	 * and claim through line[k+1].
	 */
	private final LR product, line[];
	/**
	 * lctrl[k] wakes line k, and lctrl[stepSize] is pctrl, so the last line's finishConsume wakes
	 * the producer.
	 */
	private final ThreadCtrl pctrl, lctrl[];
	
	private volatile boolean isLoop;
	private volatile boolean isRun;
	
	public SingleProductLine(ObjBuilder<T> builder,
					final int minSize, final int maxStep)
	{
		final int size = (
				minSize > MIN_CACHE_SIZE ?
						minSize : MIN_CACHE_SIZE
		);
		
		final int step = (maxStep > 1 ? maxStep : 1);
		
		//cache size, rounded up to a power of two
		final int cap = (1 << (32 - Integer.numberOfLeadingZeros(size - 1)));
		this.stepSize = step;
		this.capacity = cap;
		this.mask = cap - 1;
		
		this.cache = (T[])new Object[cap];
		this.states = new AtomicIntegerArray(cap);
		//max limit
		this.pMaxLimit = new AtomicLong(cap);
		this.product = new LR(cap, 0);
		this.line = new LR[step + 1];
		
		//producer ctrl
		this.pctrl = new ThreadCtrl();
		//line 1 OR line N ctrl
		this.lctrl = new ThreadCtrl[step + 1];
		
		this.isLoop = true;
		this.isRun = true;
		
		for (int i=0; i<cap; ++i) {
			this.cache[i] = builder.build();
			this.states.set(i, IDX_DESTORY);
		}
		
		this.line[0] = this.product;
		this.lctrl[step] = this.pctrl;
		
		for (int j = 0; j < step; ++j) {
			this.lctrl[j] = new ThreadCtrl();
			this.line[j + 1] = new LR(0, 0);
		}
	}
	
	@Override
	public final void destory()
	{
		//stop productor
		this.isRun = false;
	}
	
	@Override
	public final void destoryNow()
	{
		this.destory();
		
		//call line stop
		this.isLoop = false;
	}
	
	@Override
	public final boolean isInit()
	{
		return true;
	}
	
	@Override
	public final boolean isDestory()
	{
		return !this.isRun;
	}
	
	public final int stepSize()
	{
		return this.stepSize;
	}
	
	public final int capacity()
	{
		return this.capacity;
	}
	
	/**
	 * product caches
	 * 
	 * @return
	 */
	public final long product()
	{
		return product0(0);
	}
	
	/**
	 * product caches
	 * 
	 * @return 
	 * IDX_EMTRY[-2] == empty,
	 * IDX_DESTORY[-1] == destory.
	 */
	public final long tryProduct(final int maxSpins)
	{
		return product0(maxSpins);
	}
	
	/**
	 * After destory the producer gets IDX_DESTORY at once, while consumers keep draining until
	 * they pass product.read.
	 */
	private final long product0(final int maxSpins)
	{
		if (this.isRun) {
			return this.idx(
					this.product.read, this.pMaxLimit,
					this.product.limit, this.product.read,
					pctrl, IDX_DESTORY, maxSpins);
		}
		
		return IDX_DESTORY;
	}
	
	public final void finishProduct(long idx)
	{
		//to line 1
		this.states.set((int)(this.mask & idx), 0);
		
		//notify line 1
		this.lctrl[0]._notify();
	}
	
	/**
	 * line
	 * 
	 * @return
	 */
	public final long consume(final int line)
	{
		return consume0(line, 0);
	}
	
	/**
	 * line
	 * 
	 * @return 
	 * IDX_EMTRY[-2] == empty,
	 * IDX_DESTORY[-1] == destory.
	 */
	public final long tryConsume(final int line, final int maxSpins)
	{
		return consume0(line, maxSpins);
	}
	
	private final long consume0(final int line, final int maxSpins)
	{
		LR last = this.line[line], self = this.line[line + 1];
		
		return this.idx(
				this.product.read, last.read,
				self.limit, self.read, lctrl[line],
				line, maxSpins);
	}
	
	/**
	 * Returns idx once a compare-and-set moves selfRead from idx to idx+1 while idx is below
	 * selfLimit; otherwise it tries moveLimit and, failing that, waits through ctrl. It returns
	 * IDX_EMTRY when a positive maxSpins is exceeded, and IDX_DESTORY when isLoop turns false or,
	 * after destory, when idx has reached parentRead so nothing more can arrive.
	 */
	private final long idx(
					final AtomicLong parentRead,
					final AtomicLong lastRead,
					final AtomicLong selfLimit,
					final AtomicLong selfRead,
					final ThreadCtrl ctrl,
					final int line, final int maxSpins)
	{
		int i = 0;
		
		long idx;
		long max = selfLimit.get();
		
		for (; this.isLoop; ) {
			
			//next read number
			idx = selfRead.get();
			
			// The cached max is reread only when idx seems past it, which keeps the fast path to
			// one volatile read.
			if (idx >= max &&
				idx >= (max = selfLimit.get()) ) {
				
				if (this.moveLimit(
						this.states, lastRead, selfLimit,
						idx, this.mask, line) ) {
					
					//change limit value
					if (idx < (max = selfLimit.get())) {
						// A lost compare-and-set means another thread took idx; the wait counter
						// restarts because work is arriving.
						if (selfRead.compareAndSet(idx, idx + 1)) {
							return idx;
						}
						
						//broken count
						i = 0;
					}
					//try next
					
					continue;
				}
			}else {
				//no need to move LB limit
				
				//compare set
				if (selfRead.compareAndSet(idx, idx + 1)) {
					return idx;
				}
				//try next
				
				continue;
			}
			
			//check product max limit
			//line never be change
			if (!this.isRun &&
				idx >= parentRead.get())
			{
				//fast stop
				break;
			}
			
			i = ctrl._wait(i);
			
			if (maxSpins > 0 && i > maxSpins) {
				return IDX_EMTRY;
			}
		}
		
		return IDX_DESTORY;
	}
	
	public final void finishConsume(int line, long idx)
	{
		//next line
		final int next = (int)(idx & this.mask);
		
		// Each line adds one, so only the last line brings the slot to stepSize; with stepSize 3
		// the state goes 0, 1, 2, 3, and at 3 the slot is freed and the producer gains one
		// sequence number.
		if (this.states.incrementAndGet(next) == this.stepSize) {
			
			//reset value
			this.states.set(next, IDX_DESTORY);
			
			//add BU limit
			this.pMaxLimit.incrementAndGet();
		}
		
		//notify next line
		this.lctrl[line+1]._notify();
	}
	
	/**
	 * Scans from the current selfLimit over consecutive slots whose state equals line, never past
	 * lastRead, and publishes the new ceiling; a lost compare-and-set is ignored because another
	 * thread moved the limit. It reports whether idx now lies below the ceiling. For the producer,
	 * line is IDX_DESTORY and lastRead is pMaxLimit, so only freed slots inside the allowed window
	 * are reused.
	 */
	private final boolean moveLimit(final AtomicIntegerArray states,
					final AtomicLong lastRead,
					final AtomicLong selfLimit,
					final long idx, final int mask, final int line)
	{
		//range
		final long endRead = lastRead.get();
		
		long limit = selfLimit.get();
		long ceil = limit;
		
		//check states
		while (ceil < endRead &&
				states.get(mask & (int)ceil) == line)
		{
			//finish line
			++ceil;
		}
		
		//reset self limit
		if (ceil > limit) {
			selfLimit.compareAndSet(limit, ceil);
		}
		
		return idx < ceil;
	}
	
	public final T item(final long idx)
	{
		// Sequence numbers wrap onto slots by mask; with capacity 64, idx 70 maps to slot 6.
		return this.cache[(int)(this.mask & idx)];
	}
	
	private final static class ThreadCtrl
	{
		
		private volatile int waiting;
		/**
		 * Set to VContext.CORE_NUM by _notify; while it is positive, callers past STOP_COUNT get
		 * -1 instead of waiting, and each following call with -1 uses up one.
		 */
		private int waitable;
		
		public ThreadCtrl()
		{
			this.waiting = 0;
			this.waitable = 0;
		}
		
		private void _wait0()
		{
			++this.waiting;
			
			try {
				wait(WAIT_MS);
			} catch (InterruptedException e) {
				//ignore
			}
			
			--this.waiting;
		}
		
		/**
		 * Takes the caller's counter and returns the next one, capped at Short.MAX_VALUE: up to 2
		 * returns at once, 3 to YIELD_COUNT yields, up to STOP_COUNT parks, and beyond that waits
		 * on the monitor. A return of -1 makes the next call decrement waitable and return 0,
		 * restarting the ladder.
		 */
		public int _wait(final int i)
		{
			if (i > STOP_COUNT) {
				
				if (this.waitable <= 0) {
					
					//double check
					synchronized(this) {
						if (this.waitable <= 0) {
							_wait0();
						}else {
							return -1;
						}
					}
				}else {
					return -1;
				}
			}else if(i > YIELD_COUNT) {
				LockSupport.parkNanos(PARK_NANO);
			} else if(i > 2) {
				Thread.yield();
			} else if(i == -1) {
				//woken by notify, use up one run slot
				--this.waitable;
			}
			
			//else non wait
			
			//max 32767
			return (i < Short.MAX_VALUE ? (i + 1) : i);
		}
		
		public void _notify()
		{
			// The monitor is entered only when a thread is counted as waiting, so the busy path
			// costs one volatile read.
			if (this.waiting > 0) {
				
				//double check
				synchronized(this) {
					//set cpu count to runables
					this.waitable = VContext.CORE_NUM;
					
					if (this.waiting > 0) {
						this.notifyAll();
					}
				}
			}
		}
	}
	
	/**
	 * Counter pair for one stage: read is the next sequence number to claim, and limit is the
	 * exclusive bound below which slots are ready for it.
	 */
	private final static class LR
	{
		
		public final AtomicLong limit, read;
		
		public LR(final int nl, final int nr)
		{
			this.limit = new AtomicLong(nl);
			this.read = new AtomicLong(nr);
		}
	}

}
