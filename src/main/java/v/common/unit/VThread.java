/*
 * Runs subclass work in run0 on a thread and routes any throwable to cause. When the thread ends
 * it releases every value stored through VThreadLocal, then calls onExit. VThreadLocal keeps each
 * value in an AutoArray slot keyed by the local's integer id. A VThread holds that array in its
 * own tlMap field; any other thread gets one from a standard ThreadLocal wrapper. Ids go back to a
 * shared pool when a local is finalized, so a slot can still hold an entry left by an earlier
 * local with the same id.
 */
package v.common.unit;

import java.io.Closeable;

import java.lang.ref.WeakReference;
import java.util.PriorityQueue;

import v.Destoryable;
import v.Releasable;
import v.VRunnable;
import v.common.util.AutoArray;

/**
 * <p> 名称：VThread </p>
 * <p> 描述：线程基类, 带有线程本地变量映射 </p>
 * <p> 引用：v.Destoryable, v.Releasable, v.VRunnable
 * </p>
 */
public abstract class VThread extends Thread implements VRunnable {
	/**
	 * Created on first VThreadLocal access from this thread by currentTLMap; it stays null if no
	 * local is ever used, and recycleTLMap then returns at once.
	 */
	protected AutoArray<TLValue> tlMap;// 线程上的本地线程变量映射
	private static int incIdx = 0;
	
	/**
	 * The static synchronized lock serializes the counter, so default names run VThread-0,
	 * VThread-1, … in construction order across all subclasses.
	 */
	protected static final synchronized String getThreadName(){
    	return new StringBuilder("VThread-").append(incIdx ++).toString();
    }
    
    public VThread(){
    	this(false);
    }
    
    /**构造函数
	 * <p> daemon 是否为守护线程，默认：false
	 * </p>*/
    public VThread(boolean daemon){
    	this(getThreadName(), daemon);
    }
    
    /**构造函数
     * <p> stackSize 要为该线程指定的栈大小。栈大小是虚拟机为该线程的堆栈分配的地址空间的近似字节数
     * </p>*/
    public VThread(long stackSize){
    	this(getThreadName(), false, stackSize);
    }
    
    /**构造函数
	 * <p> name 线程的名称
	 * <p> daemon 是否为守护线程
	 * </p>*/
    public VThread(String name, boolean daemon){
    	this(name, daemon, 0);
    }
    
    /**构造函数
	 * <p> daemon 是否为守护线程
	 * <p> stackSize 要为该线程指定的栈大小。栈大小是虚拟机为该线程的堆栈分配的地址空间的近似字节数
	 * </p>*/
    public VThread(boolean daemon, long stackSize){
    	this(getThreadName(), daemon, stackSize);
    }
    
    /**构造函数
	 * <p> name 线程的名称
	 * <p> daemon 是否为守护线程
	 * <p> stackSize 要为该线程指定的栈大小。栈大小是虚拟机为该线程的堆栈分配的地址空间的近似字节数
	 * </p>*/
    public VThread(String name, boolean daemon, long stackSize){
    	this(null, name, daemon, stackSize);
    }
    
    /**构造函数
	 * <p> group 线程所属的线程组
	 * <p> name 线程的名称
	 * <p> daemon 是否为守护线程
	 * <p> stackSize 要为该线程指定的栈大小。栈大小是虚拟机为该线程的堆栈分配的地址空间的近似字节数
	 * </p>*/
    public VThread(ThreadGroup group, String name, boolean daemon, long stackSize){
    	// The null target means Thread runs this object's own run; a stackSize of 0, passed by the
    	// shorter constructors, asks the VM for no particular size.
    	super(group, null, name, stackSize);
    	setDaemon(daemon);
    }
    
    /**<p> 运行接口
	 * </p>*/
	@Override
	public final void run() {
		// The finally block releases the thread-local values before onExit, and it does so even
		// when run0 or cause throws.
		try {
			run0();
		} catch (Throwable e) {
			cause(e);
		} finally {
			recycleTLMap(this.tlMap);
			onExit();
		}
	}
	
	/**<p> 事件异常接口
	 * </p>*/
	@Override
	public void cause(Throwable e) {
		// The thread's own handler wins over the default one; if neither is set, the exception is
		// dropped.
		Thread.UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
		if (handler == null) {
			handler = Thread.getDefaultUncaughtExceptionHandler();
		}
		if (handler != null) {
			handler.uncaughtException(this, e);
		}
	}

	/**<p> 运行接口
	 * </p>*/
    protected abstract void run0();

    /**<p> 退出运行并退出线程所调用的接口
	 * </p>*/
    protected void onExit(){}
    
    private static final void recycleTLMap(AutoArray<TLValue> tlMap){
		if (tlMap == null) {
			return;
		}
		for (int i = 0, len = tlMap.length(); i < len; i++) {
			TLValue tlVal = tlMap.get(i);
			if (tlVal != null) {
				// tl.get() is null once the owning VThreadLocal has been collected, and recycleRes
				// then falls back to the Closeable/Destoryable/Releasable checks.
				recycleRes(tlVal.tl.get(), tlVal.value);
			}
		}
	}
    
    /**
     * Only the first matching branch runs: the owning local's destory, otherwise close, destory or
     * release. Null values are skipped, and any throwable is swallowed so one failing value does
     * not stop the rest of the walk.
     */
    private static final void recycleRes(VThreadLocal tl, Object obj){
		if (obj == null) {
			return;
		}
		try {
			if (tl != null) {
				tl.destory(obj);
			} else if (obj instanceof Closeable) {
				((Closeable) obj).close();
			} else if (obj instanceof Destoryable) {
				((Destoryable) obj).destory();
			} else if (obj instanceof Releasable) {
				((Releasable) obj).release();
			}
		} catch (Throwable e) {}
	}
	
    /**<p> Normal-Thread-LocalMap, TL-Container-Class
	 * </p>*/
	private static final class NormalTLMap {
		protected final AutoArray<TLValue> tlMap;// 线程上的本地线程变量映射

		public NormalTLMap() {
			tlMap = new AutoArray<TLValue>(16, 16);
		}
		
		/**
		 * Releases the values of a non-VThread thread's map when the collector finalizes this
		 * holder.
		 */
		@Override
		protected void finalize() throws Throwable {
			recycleTLMap(this.tlMap);
		}
	}
	
	/**<p> thread-local-value实例.
	 * </p>*/
	protected static final class TLValue {
		/**
		 * The weak reference keeps a map entry from holding its local alive; once the local is
		 * collected its id can be reissued, and getValue spots the mismatch.
		 */
		protected final WeakReference<VThreadLocal> tl;// 弱引用可以实现级联释放
		protected Object value;
		
		public TLValue(VThreadLocal tl, Object value) {
			this.tl = new WeakReference<>(tl);
			this.value = value;
		}

		/**<p> 设置新value; 返回旧value.
		 * </p>*/
		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			return old;
		}
	}
	
	private static final ThreadLocal<NormalTLMap> NORMAL_TL = new ThreadLocal<NormalTLMap>(){
		protected NormalTLMap initialValue() {
			return new NormalTLMap();
		}
	};
    
	/**<p> Thread-Local的实现
	 * <p> 弱引用: 实现级联释放 且 回收Thread-Local-Map的Value-Entry结点, 此处TL不需要强引用其Value
	 * </p>*/
	public static class VThreadLocal<T> {
		private static int incNumId = 0;
		/**
		 * Freed ids wait here; the priority queue hands out the smallest one first.
		 */
		private static final PriorityQueue<Integer> ids = new PriorityQueue();
		private final int id;
		
		private static final int incNum(){
			synchronized (ids) {
				Integer id = ids.poll();
				// Example: ids 0, 1 and 2 are issued and local 1 is finalized; the next two
				// constructions get 1, then 3.
				return id == null ? incNumId ++ : id.intValue();
			}
		}
		
		private static final void recycleId(int id){
			synchronized (ids) {
				ids.add(id);
			}
		}
		
		/**<p> Thread-Local-Map相关操作...
		 * </p>*/
		public final T get(){
			AutoArray<TLValue> tlMap = currentTLMap();
			TLValue tlVal = getValue(tlMap);
			if (tlVal == null) {
				// The result is stored even when it is null, so a later get finds the entry and
				// does not call initialValue again.
				Object value = initialValue();
				tlMap.set(this.id, new TLValue(this, value));
				return (T) value;
			} else {
				return (T) tlVal.value;
			}
		}
		
		public final T set(T value){
			AutoArray<TLValue> tlMap = currentTLMap();
			TLValue tlVal = getValue(tlMap);
			if (tlVal == null) {
				tlMap.set(this.id, new TLValue(this, value));
				return null;
			} else {
				return (T) tlVal.setValue(value);
			}
		}
		
		public final T remove(){
			AutoArray<TLValue> tlMap = currentTLMap();
			TLValue tlVal = getValue(tlMap);
			// The entry is kept with a null value, so a following get returns null rather than
			// calling initialValue.
			return tlVal == null ? null : (T) tlVal.setValue(null);
		}
		
		private final TLValue getValue(AutoArray<TLValue> tlMap){
			TLValue tlVal = tlMap.opt(this.id);
			if (tlVal == null) {
				return null;
			} else if (tlVal.tl.get() == this){// 是当前TL的 Value
				return tlVal;
			} else {// 已释放的则是不同Id的TL的Value
				// The stale value is released by type only, because its owner is gone, and the
				// slot is cleared before the caller creates a new entry.
				recycleRes(null, tlVal.value);
				tlMap.set(this.id, null);// 回收结点
				return null;
			}
		}
		
		// 确定线程内重复使用 ThreadLocal 对象的时候,再考虑是否要重写并期望返回的值为线程内唯一值
		protected T initialValue(){
			return null;// return null, mean must be set
		}
		
		/**<p> 释放一个被本ThreadLocal持有的资源值.
		 * </p>*/
		protected void destory(T value){}
		
		@Override
		public final int hashCode() {
			return this.id;
		}
		
		@Override
		protected final void finalize() throws Throwable {
			recycleId(this.id);
		}
		
		public VThreadLocal(){
			this.id = incNum();
		}
		
		private static final AutoArray<TLValue> currentTLMap(){
			Thread cur = Thread.currentThread();
			if (cur instanceof VThread) {
				VThread vt = (VThread) cur;
				if (vt.tlMap == null)  {
					vt.tlMap = new AutoArray<TLValue>(16, 16);
				}
				return vt.tlMap;
			} else {
				return NORMAL_TL.get().tlMap;
			}
		}
	}
}
