/*
 * Takes a snapshot of the resources used by the host and the running JVM. The static block fills a
 * shared prototype once with values that do not change, namely the OS name, version and
 * architecture, the JVM version and name, and the processor count. It also checks whether the
 * management classes can be loaded. Each getStatus call clones that prototype and writes the
 * changing figures (CPU load, physical memory, swap, thread count, JVM heap) only on the copy, so
 * the prototype keeps just the fixed values.
 */
package v.server.unit;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * 当前运行环境资源使用情况
 */
public class SysStatusInfo implements Cloneable{
	
	/**
	 * Prototype for every snapshot. It is built before the static block runs, and getStatus only
	 * ever reads it through clone, so snapshots do not share counters.
	 */
	private static final SysStatusInfo INSTANCE  = new SysStatusInfo();
	/**
	 * True when ManagementFactory loads. Thread counting depends on it, and so do the OS figures.
	 */
	private static final boolean hasMangement;
	/**
	 * True when the com.sun OperatingSystemMXBean interface loads, which the cast in getOsStatus
	 * needs.
	 */
	private static final boolean hasOs;
	
	static {
		INSTANCE.osName = System.getProperty("os.name");
		INSTANCE.osVersion = System.getProperty("os.version");
		INSTANCE.osArch = System.getProperty("os.arch");
		
		INSTANCE.jvmVersion = System.getProperty("java.runtime.version");
		INSTANCE.jvmName = System.getProperty("java.vm.name");
		
		INSTANCE.processNum = Runtime.getRuntime().availableProcessors();
		
		boolean _hasMangement;
		// Class.forName throws rather than returning null when a class cannot be found, so the
		// catch is what yields false.
		try{
			_hasMangement = Class.forName("java.lang.management.ManagementFactory")!=null;
		}catch(Exception e){
			_hasMangement = false;
		}
		hasMangement = _hasMangement;
		
		boolean _hasOs;
		try{
			_hasOs = Class.forName("com.sun.management.OperatingSystemMXBean")!=null;
		}catch(Exception e){
			_hasOs = false;
		}
		hasOs = _hasOs;
	}
	
	
	
	
	/**
	 * 获取当前系统使用情况
	 */
	public static final SysStatusInfo getStatus(){
		// The clone carries the fixed OS and JVM fields. Every other field starts from the
		// prototype's zeros and is overwritten below when the matching facility exists.
		SysStatusInfo info = INSTANCE.clone();
		// Both checks are needed because getOsStatus calls ManagementFactory and casts to the
		// com.sun bean. Without them the CPU, memory and swap fields stay 0.
		if(hasMangement && hasOs){
			getOsStatus(info);
		}
		if(hasMangement){
			info.threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
		}
		//JVM内存
		Runtime runtime = Runtime.getRuntime();
		info.maxJvmMemory = runtime.maxMemory();
		info.totalJvmMemory = runtime.totalMemory();
		// Used heap is the heap allocated so far minus its free part. For example, 256 MB total
		// and 100 MB free gives 156 MB in use. maxMemory is the ceiling the heap may grow to.
		info.usingJvmMemory = info.totalJvmMemory - runtime.freeMemory();
		return info;
	}
	
	private final static void getOsStatus(SysStatusInfo info){
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        info.sysCpuLoad =os.getSystemCpuLoad();
        // getSystemCpuLoad gives a fraction from 0.0 to 1.0, or a negative value when the load is
        // unavailable. Only positive values are scaled to a percentage, so 0.37 becomes 37.0,
        // while a negative value stays as it is.
        if(info.sysCpuLoad>0.0){
        	info.sysCpuLoad *= 100;
        }
        
        // Physical memory and swap come in bytes. The used amount is the total minus the free size
        // reported at that moment.
        info.totalPhysicalMemory = os.getTotalPhysicalMemorySize();
        info.usingPhysicalMemory = info.totalPhysicalMemory-os.getFreePhysicalMemorySize();
        
        info.totalSwap = os.getTotalSwapSpaceSize();
        info.usingSwap = info.totalSwap-os.getFreeSwapSpaceSize();
	}
	
	//操作系统信息
	protected String osName;
	protected String osVersion;
	protected String osArch;
	protected String jvmVersion;
	protected String jvmName;
	
	protected int processNum;
	/**
	 * Percentage from 0 to 100 when known. It is negative when the bean cannot report the load,
	 * and 0 when the management classes are missing.
	 */
	protected double sysCpuLoad;
	
	
	protected long totalPhysicalMemory;
	protected long usingPhysicalMemory;
	
	protected long totalSwap;
	protected long usingSwap;
	
	/**
	 * Live thread count at snapshot time. It is 0 if ManagementFactory is unavailable.
	 */
	protected int threadCount;
	
	/**
	 * Heap figures in bytes, taken from Runtime on every call whether or not management is
	 * available.
	 */
	protected long maxJvmMemory;
	protected long totalJvmMemory;
	protected long usingJvmMemory;
	
	public SysStatusInfo() {
		
	}
	
	/**
	 * Copies every field one by one, giving the same result as clone without going through
	 * Cloneable.
	 */
	public SysStatusInfo(SysStatusInfo info) {
		super();
		this.osName = info.osName;
		this.osVersion = info.osVersion;
		this.osArch = info.osArch;
		this.jvmVersion = info.jvmVersion;
		this.jvmName = info.jvmName;
		this.processNum = info.processNum;
		this.sysCpuLoad = info.sysCpuLoad;
		this.totalPhysicalMemory = info.totalPhysicalMemory;
		this.usingPhysicalMemory = info.usingPhysicalMemory;
		this.totalSwap = info.totalSwap;
		this.usingSwap = info.usingSwap;
		this.threadCount = info.threadCount;
		this.maxJvmMemory = info.maxJvmMemory;
		this.totalJvmMemory = info.totalJvmMemory;
		this.usingJvmMemory = info.usingJvmMemory;
	}
	
	@Override
	protected SysStatusInfo clone(){
		try {
			return (SysStatusInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getJvmVersion() {
		return jvmVersion;
	}

	public void setJvmVersion(String jvmVersion) {
		this.jvmVersion = jvmVersion;
	}

	public String getJvmName() {
		return jvmName;
	}

	public void setJvmName(String jvmName) {
		this.jvmName = jvmName;
	}

	public int getProcessNum() {
		return processNum;
	}

	public void setProcessNum(int processNum) {
		this.processNum = processNum;
	}

	public double getSysCpuLoad() {
		return sysCpuLoad;
	}

	public void setSysCpuLoad(double sysCpuLoad) {
		this.sysCpuLoad = sysCpuLoad;
	}

	public long getTotalPhysicalMemory() {
		return totalPhysicalMemory;
	}

	public void setTotalPhysicalMemory(long totalPhysicalMemory) {
		this.totalPhysicalMemory = totalPhysicalMemory;
	}

	public long getUsingPhysicalMemory() {
		return usingPhysicalMemory;
	}

	public void setUsingPhysicalMemory(long usingPhysicalMemory) {
		this.usingPhysicalMemory = usingPhysicalMemory;
	}

	public long getTotalSwap() {
		return totalSwap;
	}

	public void setTotalSwap(long totalSwap) {
		this.totalSwap = totalSwap;
	}

	public long getUsingSwap() {
		return usingSwap;
	}

	public void setUsingSwap(long usingSwap) {
		this.usingSwap = usingSwap;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public long getMaxJvmMemory() {
		return maxJvmMemory;
	}

	public void setMaxJvmMemory(long maxJvmMemory) {
		this.maxJvmMemory = maxJvmMemory;
	}

	public long getTotalJvmMemory() {
		return totalJvmMemory;
	}

	public void setTotalJvmMemory(long totalJvmMemory) {
		this.totalJvmMemory = totalJvmMemory;
	}

	public long getUsingJvmMemory() {
		return usingJvmMemory;
	}

	public void setUsingJvmMemory(long usingJvmMemory) {
		this.usingJvmMemory = usingJvmMemory;
	}

	@Override
	public String toString() {
		return "SysStatusInfo [osName=" + osName + ", osVersion=" + osVersion
				+ ", osArch=" + osArch + ", jvmVersion=" + jvmVersion
				+ ", jvmName=" + jvmName + ", processNum=" + processNum
				+ ", sysCpuLoad=" + sysCpuLoad + ", totalPhysicalMemory="
				+ totalPhysicalMemory + ", usingPhysicalMemory="
				+ usingPhysicalMemory + ", totalSwap=" + totalSwap
				+ ", usingSwap=" + usingSwap + ", threadCount=" + threadCount
				+ ", maxJvmMemory=" + maxJvmMemory + ", totalJvmMemory="
				+ totalJvmMemory + ", usingJvmMemory=" + usingJvmMemory + "]";
	}

	
	
}
