/*
 * Holds a lifecycle status that only moves forward: NOT_INIT, INITING, INITED, DESTORYING,
 * DESTORYED. It moves through static compare-and-set helpers that subclasses call. Each helper
 * checks the volatile status, then rechecks and writes it while locking the object itself. Of
 * several concurrent callers only one gets true and does the matching work.
 */
package v.common.unit;

import v.VObject;

/**类似多的生命周期的切区，只有 status ,初始化，安全检测，根据status启动时候线程安全
 */
public abstract class VStatusObject implements VObject{
	public static final byte STATUS_NOT_INIT 	= 0;
	public static final byte STATUS_INITING		= 1;
	public static final byte STATUS_INITED		= 2;
	public static final byte STATUS_DESTORYING 	= 3;
	public static final byte STATUS_DESTORYED 	= 4;
	
	protected volatile byte status ;
	
	public VStatusObject() {
		this(STATUS_NOT_INIT);
	}
	
	public VStatusObject(byte status) {
		this.status = status;
	}
	
	/** 从 {@link #STATUS_NOT_INIT}到 {@link #STATUS_DESTORYED}
	 */
	public final byte getStatus() {
		return status;
	}
	
	//status > INITING,(不包括INITING和NOT_INIT)
	public final boolean isInit() {
		// True for INITED, DESTORYING and DESTORYED, because the constants are in lifecycle order.
		return status > STATUS_INITING;
	}
	
	public final boolean isRunning() {
		return status == STATUS_INITED;
	}
	
	//status > INITED (包括DESTORYING和DESTORYED)
	public final boolean isDestory() {
		return status > STATUS_INITED;
	}
	
	private final static boolean setStatus(VStatusObject vo,byte expectStatus,byte newStatus){
		if(vo.status == expectStatus){
			synchronized(vo){
				if(vo.status == expectStatus){
					vo.status = newStatus;
				}else{
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
	protected final static boolean initing(VStatusObject vo){
		return VStatusObject.setStatus(vo, STATUS_NOT_INIT	, STATUS_INITING);
	}
	
	protected final static boolean inited(VStatusObject vo){
		return VStatusObject.setStatus(vo, STATUS_INITING, STATUS_INITED);
	}
	
	/**
	 * Unlike destorying, this also accepts INITING, so an object can be torn down while still
	 * initialising; from NOT_INIT or later states it returns false.
	 */
	protected final static boolean forceDestorying(VStatusObject vo){
		byte old = vo.status;
		if(old == STATUS_INITING || old == STATUS_INITED){
			synchronized(vo){
				if(vo.status == STATUS_INITING || vo.status == STATUS_INITED){
					vo.status = STATUS_DESTORYING;
					return true;
				}else{
					return false;
				}
			}
		}else{
			return false;
		}
	}
	
	protected final static boolean destorying(VStatusObject vo){
		return VStatusObject.setStatus(vo,STATUS_INITED, STATUS_DESTORYING);
	}
	
	protected final static boolean destoryed(VStatusObject vo){
		return VStatusObject.setStatus(vo,STATUS_DESTORYING, STATUS_DESTORYED);
	}
	
}
