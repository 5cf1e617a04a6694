/*
 * Multi-stage ring buffer. One producer claims slot ids, and each stage's consumer threads each
 * see every id in order; a slot's int state records its progress through the stages. The producer
 * calls product or tryProduct, fills item(id), then calls finishProduct. Each consumer thread in
 * stage c calls consume(c, r), processes the slot, then calls finishConsume(c, id). When every
 * thread of a stage has finished a slot, the next stage's writer advances, and after the last
 * stage the slot becomes free for the producer again. destory lets consumers drain claimed ids;
 * destoryNow stops every loop.
 */
package v.common.unit;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;

/**
 * 装配线
 * 
 *
 */
public final class ProductLine<T>
	implements VObject, Shutdownable {
	/** 线程等待但无对象 */
	public static final int IDX_DESTORY = -1;
	/** 队列暂无可操作对象 */
	public static final int IDX_EMTRY = -2;
	/** 100次自旋 */
	public static final int YIELD_COUNT = 100;
	/** 200次自旋 */
	public static final int STOP_COUNT = 200;
	/** 线程挂起 - 毫秒数 */
	public static final int WAIT_MS = 10;
	/** 线程挂起 - 自旋达到 - 20000 ns */
	public static final int PARK_NANO = 20000;
	/** 最小缓存数 */
	public static final int MIN_CACHE_SIZE = 64;
	/** 缓存区 */
	private final T[] caches;
	/** 缓存区状态 */
	private final AtomicIntegerArray states;
	/** 环形缓冲数量 */
	private final int cacheSize;
	/** 索引掩码 */
	private final int mask;
	/** 可操作计数器 */
	private final AtomicLong limitCounter;
	/** 索引计数器 */
	private final AtomicLong claimCounter;
	/** 写入线程控制器 */
	private final ThreadCtrl producerCtrl;
	/** 写操作标志 */
	private final int produceState;
	/** 装流线关联情况 */
	private final ProcessLink[] links;
	/** 终点装流线 */
	private final ProcessLink lastLink;
	/** 线程控制器 */
	private final ThreadCtrl[] stageCtrls;
	/** 起点线程控制器 */
	private final ThreadCtrl firstCtrl;
	/** 当前装配线是否运行 */
	private volatile boolean isRun;
	/** 是否线程继续 */
	private volatile boolean isLoop;
	
	@SuppressWarnings("unchecked")
	public ProductLine(ObjBuilder<T> objBuilder, int cacheSize, int... stageThread) {
		// The size is raised to at least 64 and then rounded up to a power of two so that id &
		// mask selects a slot: 100 gives 128, 64 stays 64, 65 gives 128.
		int size = cacheSize > MIN_CACHE_SIZE ? cacheSize : MIN_CACHE_SIZE;
		// 不小于cacheSize的最近的2次幂
		size = 1 << (32 - Integer.numberOfLeadingZeros(size - 1));
		this.cacheSize = size;
		this.mask = size - 1;
		this.caches = (T[])new Object[size];
		this.states = new AtomicIntegerArray(size);
		for(int i = 0; i < size; i++) {
			this.caches[i] = objBuilder.build();
			this.states.set(i, IDX_DESTORY);
		}
		
		// 初始化字段
		this.limitCounter = new AtomicLong(size);
		this.claimCounter = new AtomicLong(0L);
		this.producerCtrl = new ThreadCtrl();
		
		// 编排装流线
		this.links = new ProcessLink[stageThread.length + 1];
		this.stageCtrls = new ThreadCtrl[stageThread.length + 1];
		int si = 0;// state index
		// Each stage takes a consecutive range of state values. With stageThread {2,3}, stage 0
		// needs state 0 and finishes at 2, stage 1 needs 2 and finishes at 5, and produceState is
		// 5.
		for(int i = 0, len = stageThread.length; i < len; i++) {
			this.links[i + 1] = new ProcessLink(si, stageThread[i]);
			this.stageCtrls[i] = new ThreadCtrl();
			si += stageThread[i];
		}
		// 第一条
		this.produceState = si;
		this.links[0] = new ProcessLink(this.limitCounter, this.claimCounter, si);
		// 最后一条装流线
		this.lastLink = this.links[stageThread.length];
		// Starting the last writer at size keeps the producer's limit at no more than the count of
		// slots completed by the last stage plus size, so claims stay at most one ring ahead.
		this.lastLink.writer.set(size);// 最后一根装流线writer设置缓存大小
		
		// 赋值最后的控制器
		this.stageCtrls[stageThread.length] = producerCtrl;
		this.firstCtrl = stageCtrls[0];
		
		this.isRun = true;
		this.isLoop = true;
	}

	@Override
	public void destory() {
		this.isRun = false;
	}

	@Override
	public void destoryNow() {
		this.isRun = false;
		this.isLoop = false;
	}
	
	@Override
	public boolean isDestory() {
		return !this.isRun;
	}

	/**
	 * cache的有效容量
	 * 
	 * @return
	 */
	public int cacheSize() {
		return this.cacheSize;
	}
	
	/**
	 * 获取缓存对象
	 * 
	 * @param i
	 */
	public T item(long i) {
		return this.caches[(int)(i & mask)];
	}
	
	/**
	 * 生产: 阻塞直到获取可写id
	 * <b>生产操作首节点</b>
	 * 
	 * @return 返回-1时, 停机
	 */
	public long product() {
		// The producer's reader is claimCounter itself and its limit is limitCounter; a slot
		// counts as free when its state is -1.
		return isRun ? this.idx(0, this.lastLink.writer, 
			this.limitCounter, this.claimCounter, IDX_DESTORY, 
			this.producerCtrl) : IDX_DESTORY;
	}
	
	/**
	 * tryPruduct: 尝试获取可写id
	 * <b>生产操作首节点</b>
	 * 
	 * @param spins 自旋等待次数(当节点阻塞时): 大于0
	 * @return 返回-1时, 队列停机, 返回-2时: 等待次数超限
	 */
	public long tryProduct(int spins) {
		return isRun ? this.idx(spins, this.lastLink.writer, 
				this.limitCounter, this.claimCounter, IDX_DESTORY, 
				this.producerCtrl) : IDX_DESTORY;
	}
	
	/**
	 * 生产: 设置id完成
	 * <b>生产操作首节点</b>
	 * 
	 * @param id
	 */
	public void finishProduct(long id) {
		// State 0 is the reqState of the first stage, so this makes the slot visible to stage 0.
		this.states.lazySet((int)(this.mask & id), 0);
		this.firstCtrl._notify();
	}
	
	/**
	 * 消费: 阻塞获取可消费id
	 * assert c < this.links.length
	 * 
	 * @param c 被消费的装流线索引位置: 不小于0, 小于links.length - 1
	 * @param r 在消费线程的装流线的consumer位置
	 * @return
	 */
	public long consume(int c, int r) {
		// Each thread r has its own reader counter, so every thread of a stage receives every id.
		// Stage c reads up to links[c].writer, which is claimCounter when c is 0.
		ThreadCtrl ctrl = this.stageCtrls[c];
		ProcessLink lastLink = this.links[c];
		ProcessLink nextLink = this.links[c + 1];
		return this.idx(0, lastLink.writer, nextLink.limit, 
			nextLink.readers[r], nextLink.reqState, ctrl);
	}
	
	/**
	 * tryConsume: 尝试获取可消费id
	 * assert c < this.links.length
	 * 
	 * @param c 被消费的装流线索引位置: 不小于0, 小于links.length - 1
	 * @param r 在消费线程的装流线的consumer位置
	 * @param spins 自旋等待次数(当节点阻塞时): 大于0
	 * @return 返回-1时, 队列停机, 返回-2时: 自旋次数超限
	 */
	public long tryConsume(int c, int r, int spins) {
		ThreadCtrl ctrl = this.stageCtrls[c];
		ProcessLink lastLink = this.links[c];
		ProcessLink nextLink = this.links[c + 1];
		return this.idx(spins, lastLink.writer, nextLink.limit, 
			nextLink.readers[r], nextLink.reqState, ctrl);
	}
	
	/**
	 * 消费: 设置id完成
	 * 
	 * @param c  消费: 装流线索引位置
	 * @param id
	 */
	public void finishConsume(int c, long id) {
		ProcessLink nextLink = this.links[c + 1];
		int si = (int)(id & this.mask);
		// Each thread of the stage adds one. With {2,3}, two stage-0 finishes take the state from
		// 0 to 2, and links[1].writer advances by one.
		int fs = this.states.incrementAndGet(si);
		if (fs == nextLink.finishState) {
			// The last stage reaching produceState resets the slot to -1 so the producer can claim
			// it again.
			if (fs == this.produceState) this.states.lazySet(si, IDX_DESTORY);
			nextLink.writer.incrementAndGet();
			this.stageCtrls[c + 1]._notify();
		}
	}
	
	/**
	 * 此方法不能解决当生产者速度过快,
	 * 而消费速度过慢
	 * 会导致部分被消费的数据被覆盖
	 * 
	 * @param reqi 若是生产者: -1
	 * @return
	 */
	@SuppressWarnings("unused")
	private long idx(int selfIdx, AtomicLong lastIdx, AtomicLong selfLimit, 
		AtomicLong readerIdx, int reqi, ThreadCtrl ctrl) {
		// 直接缓存计数器: 提高效率
		AtomicLong claimCounter = this.claimCounter;
		AtomicIntegerArray states = this.states;
		int mask = this.mask;
		long reader, limitCache = selfLimit.get();
		for(int spins = 0;isLoop;) {
			reader = readerIdx.get() + 1;
			// The fast path claims against the cached limit and rereads limitCounter only when the
			// cache is used up; a failed CAS means another thread took this id, so the loop
			// retries.
			if (reader - 1 < limitCache || reader - 1 < (limitCache = selfLimit.get())) {
				if (readerIdx.compareAndSet(reader - 1, reader)) return reader - 1;
				continue;
			}
			// 无空余
			if(!this.moveLimit(reader - 1, states, mask, lastIdx, selfLimit, reqi)) {
				// 无空余可索引, 队列运行
				if (this.isRun || reader - 1 < claimCounter.get()) {// == 停机时: 还有未索引完的
					spins = ctrl._wait(spins);
					// Spins count waits: tryConsume with spins 5 returns -2 on the sixth wait,
					// unless _wait has reset the count.
					if (selfIdx > 0 && spins > selfIdx) return IDX_EMTRY;
				}else break;
			}else if (reader - 1 < (limitCache = selfLimit.get())) {
				// 并发情况下, 可能导致的延迟: readerIdx更新比limit提高得快
				if (readerIdx.compareAndSet(reader - 1, reader)) return reader - 1;
				spins = 0;
			}
		}
		return IDX_DESTORY;// 当队列停机, 队列无空余时
	}
	
	/**
	 * 推进可读的索引
	 * 
	 * @param reader
	 * @param states
	 * @param mask
	 * @param lastIdx
	 * @param selfLimit
	 * @param reqi
	 * @return
	 */
	private final boolean moveLimit(long reader, AtomicIntegerArray states, int mask, 
		AtomicLong lastIdx, AtomicLong selfLimit, int reqi) {
		// The limit is extended only over consecutive slots below the previous writer whose state
		// equals reqi, stopping at the first slot that is not ready, so a slot finishing out of
		// order cannot be skipped over. A lost CAS means another thread already raised the limit.
		long selfIdxCache = selfLimit.get();
		long last = lastIdx.get();
		long ceil = selfIdxCache;
		while (ceil < last && states.get((int)(ceil & mask)) == reqi) {
			ceil++;// 扩展
		}
		if (selfIdxCache < ceil) selfLimit.compareAndSet(selfIdxCache, ceil);
		return reader < ceil;
	}

	@Override
	public boolean isInit() {
		return this.isRun;
	}
	
	/**
	 * 线程控制器
	 * 
	 */
	private static final class ThreadCtrl {
		/** 等待计数器 */
		private volatile int waitCount = 0;
		/** 可等待累计 */
		private int waitable = 0;
		
		public ThreadCtrl() {
			super();
		}
		
		/**
		 * 挂起线程 - 等待中
		 * 
		 */
		private void _wait0() {
			waitCount++;
			try {
				this.wait(WAIT_MS);
			} catch (InterruptedException e) {
			}
			waitCount--;
		}
		
		/**
		 * 等待
		 * 
		 * @param selfIdx 已等待次数
		 * @return 等待后的次数
		 */
		public int _wait(int selfIdx) {
			// Waiting escalates: 2 or fewer spins are a busy retry, 3 to 100 yield, 101 to 200
			// park for 20 µs, and above 200 the thread waits 10 ms on the monitor. A return of -1
			// comes back as the next argument, which decrements waitable and returns 0, restarting
			// the spin count.
			if (selfIdx > STOP_COUNT) {// 200
				if(this.waitable > 0) return -1;
				synchronized(this) {
					if(this.waitable > 0) return -1;
					this._wait0();// 挂起等待
				}
			}else {
				if (selfIdx > YIELD_COUNT) {// 100
					LockSupport.parkNanos(PARK_NANO); // 20000
					if(this.waitable > 0) return -1;
				}else if (selfIdx > 2) {
					Thread.yield();
				}else if (selfIdx == -1) {// 立即退出等待
					this.waitable--;
				}
			}
			// Capped at Short.MAX_VALUE so long waits cannot overflow the count.
			return selfIdx < Short.MAX_VALUE ? selfIdx + 1 : selfIdx;
		}
		
		/**
		 * 唤醒线程
		 * 
		 */
		public void _notify() {
			// The lock is taken only when a thread sleeps in _wait0. Setting waitable to
			// VContext.CORE_NUM makes later slow-path waits return -1 and spin again rather than
			// sleep.
			if (this.waitCount > 0) synchronized (this) {
				this.waitable = VContext.CORE_NUM;
				if (this.waitCount > 0) this.notifyAll();
			}
		}
	}
	
	/**
	 * 装配线 - 内含reader, writer索引
	 * 
	 */
	private static final class ProcessLink {
		/** 消费索引组合 */
		public final AtomicLong[] readers;
		/** 生产索引 */
		public final AtomicLong writer;
		/** 所需节点的状态码 */
		public final int reqState;
		/** 所需完成节点的状态码 */
		public final int finishState;
		/** 生产者的消费极限 */
		public final AtomicLong limit;
		
		/**
		 * finishState = reqState + size: the state a slot reaches after each of this stage's
		 * threads has finished it once.
		 */
		public ProcessLink(int reqState, int size) {
			this.readers = new AtomicLong[size];
			this.reqState = reqState;
			this.finishState = reqState + size;
			for(int i = 0; i < size; i++) this.readers[i] = new AtomicLong(0L);
			this.limit = new AtomicLong(0L);
			this.writer = new AtomicLong(0L);
		}

		/**
		 * 私有属性赋值
		 * 
		 * @param selfLimit
		 * @param lastWriter
		 */
		public ProcessLink(AtomicLong selfLimit, AtomicLong lastWriter, int produceState) {
			// The producer link shares the ring's claim and limit counters and needs no per-thread
			// readers.
			this.writer = lastWriter;
			this.limit = selfLimit;
			this.reqState = produceState;
			this.finishState = 0;
			this.readers = null;
		}
	}
}
