/*
 * Holds one managed resource and moves it through stages: embryo while dependencies are
 * unresolved, child for a builder still to build, youth once an object exists, adult after init,
 * and dead after destory. HatchFactoryResourceMgr drives it through setProperties, depends, build
 * or inject, init and finally destory, reading getStatus to file it in a stage list. The depends
 * list and dependCount are the shared state: dependCount counts dependencies still unmatched, and
 * the list is what inject0 writes into fields.
 */
package v.plugin.resource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import v.Destoryable;
import v.Initializable;
import v.ObjBuilder;
import v.common.helper.StrUtil;
import v.server.helper.ClassHelper;
import v.server.unit.property.PropertyUtil;

class CellResourceEntity implements VPResourceEntity0, Destoryable{
	public static final byte STATUS_EMBRYO = 0;
	public static final byte STATUS_CHILD	 = 1;
	public static final byte STATUS_YOUTH	 = 2;
	public static final byte STATUS_ADULT	 = 3;
	public static final int STATUS_DEAD	 = -1;
	
	final int priority;
	final String name;
	final String propertiesPackage;
	final boolean isBuilder;
	/**
	 * The registered object: the builder when isBuilder is true, otherwise the resource itself.
	 * Dependencies are injected into it.
	 */
	final Object obj;
	final Class<?> resourceClazz;
	private List<ResourceDepend> depends;
	/**
	 * Number of entries in depends not yet matched to a cell; zero means all are resolved.
	 */
	private int dependCount;
	
	private Object resource;
	private byte status;
	public CellResourceEntity(int priority, String name, String propertiesPackage, Object obj) {
		this.priority = priority;
		this.name = name;
		this.propertiesPackage = propertiesPackage;
		this.isBuilder = obj instanceof ObjBuilder;
		this.obj = obj;
		// For a builder, the advertised type comes from getType, so lookups by type match what it
		// will build before anything is built.
		this.resourceClazz = isBuilder ? ((ObjBuilder)obj).getType() : obj.getClass();
		this.depends = null;
		this.dependCount = 0;
		// Until a builder builds, resource holds the builder object itself.
		this.resource =  obj;
		this.status = STATUS_EMBRYO;
	}
	
	/**
	 * Wraps an already made resource: it starts as adult with no dependencies, and obj holds the
	 * optional Destoryable that destory falls back to.
	 */
	public CellResourceEntity(int priority, String name, Object obj, Object resource){
		this.priority = 0;
		this.name = name;
		this.propertiesPackage = null;
		this.isBuilder = false;
		this.obj = obj;
		this.resourceClazz = resource.getClass();
		this.depends = null;
		this.dependCount = 0;
		this.resource = resource;
		this.status = STATUS_ADULT;
	}
	
	void addDepend(ResourceDepend depend){
		if(this.depends == null){
			this.depends = new LinkedList<ResourceDepend>();
		}
		this.depends.add(depend);
		this.dependCount++;
	}
	/**
	 * Fills obj from properties under propertiesPackage when one is set, then picks the starting
	 * stage. A cell with no dependencies skips embryo, becoming child if it must still be built,
	 * else youth.
	 */
	public void setProperties(Properties properties, PropertyUtil propertiesUtil){
		if(!StrUtil.isEmpty(this.propertiesPackage)){
			propertiesUtil.propertiesObj(properties, this.propertiesPackage, this.obj);
		}
		if(this.dependCount == 0){
			this.status = isBuilder ? STATUS_CHILD : STATUS_YOUTH;
		}else{
			this.status = STATUS_EMBRYO;
		}
	}
	
	/**
	 * Tries to match each unresolved dependency to a cell, by name, or by type when the name is
	 * empty. Already matched dependencies are skipped, so dependCount drops only once per
	 * dependency. Returns true once all are matched, which lets the manager move the cell out of
	 * embryos.
	 */
	public boolean depends(HatchFactoryResourceMgr mgr){
		if(this.dependCount > 0){
			CellResourceEntity res;
			for(ResourceDepend depend : depends){
				if(!depend.isDepend()){
					res = mgr.getCell(depend.name, depend.clazz);
					if(res != null){
						depend.setResource(res);
						this.dependCount--;
					}
				}
			}
		}
		
		if(this.dependCount == 0){
			this.status = isBuilder ? STATUS_CHILD : STATUS_YOUTH;
			return true;
		}
		return false;
	}
	
	public void build(){
		// Dependencies go into the builder before build runs, since the built object may need
		// them.
		if(isBuilder){
			inject0();
			resource = ((ObjBuilder)obj).build();
		}
		this.status = STATUS_YOUTH;
	}
	
	/**
	 * Builders were already injected during build, so only plain objects are injected here.
	 */
	public void inject(){
		if(!isBuilder){
			inject0();
		}
	}
	
	
	private void inject0(){
		if(depends == null){
			return;
		}
		for(ResourceDepend depend : depends){
			depend.setValue(obj);
		}
	}
	
	public boolean init(HatchFactoryResourceMgr mgr){
		if(isInitable()){
			init0(mgr);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Prefers VPResourceInitializer, which also receives the manager, then Initializable, then an
	 * init method found by ClassHelper. Reflective failures are rethrown wrapped in a
	 * RuntimeException.
	 */
	private void init0(HatchFactoryResourceMgr mgr){
		if(resource instanceof VPResourceInitializer){
			((VPResourceInitializer)resource).init(mgr);
		}else if(resource instanceof Initializable){
			((Initializable)resource).init();
		}else{
			Method init = ClassHelper.getInitMethod(resource.getClass());
			if(init != null){
				try {
					init.invoke(resource);
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}
		this.status = STATUS_ADULT;
	}
	
	public List<ResourceDepend> getDepends(){
		return this.depends;
	}
	
	/**
	 * A cell may init only as youth and only when every dependency's cell is youth or adult, that
	 * is, when its object already exists.
	 */
	public boolean isInitable(){
		if(this.status != STATUS_YOUTH){
			return false;
		}
		if(this.depends != null){
			for(ResourceDepend depend : this.depends){
				if(!depend.isActive()){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Only adult cells are torn down. The resource's own Destoryable comes first; otherwise a
	 * destroy method found by reflection, whose failure is only printed; otherwise obj, meaning
	 * the builder or the hook given to addResource, if it is Destoryable.
	 */
	@Override
	public void destory() {
		if(this.status != STATUS_ADULT){
			return ;
		}
		
		if(this.resource instanceof Destoryable){
			((Destoryable)this.resource).destory();
		}else{
			Method destory = ClassHelper.getDestoryMethod(this.resource.getClass());
			if(destory != null){
				try {
					destory.invoke(this.resource);
				} catch (Throwable e) {
					e.printStackTrace();
				}				
			}
			else{
				if(this.obj instanceof Destoryable){
					((Destoryable)this.obj).destory();
				}
			}
		}
		
		if(this.depends != null){
			this.depends.clear();
		}
		this.status = STATUS_DEAD;
	}
	
	@Override
	public String toString() {
		return name;
	}
	/**
	 * Lower priority values sort first. Integer.compare avoids the overflow a subtraction could
	 * hit, so priority 1 comes before the default Integer.MAX_VALUE.
	 */
	@Override
	public int compareTo(VPResourceEntity entity) {
		return Integer.compare(this.priority, entity.getPriority());
	}
	@Override
	public String getName() {
		return this.name;
	}
	@Override
	public Class<?> getResourceType() {
		return this.resourceClazz;
	}
	@Override
	public Object getResource() {
		return this.resource;
	}
	public byte getStatus() {
		return this.status;
	}
	/**
	 * Rejects a replacement that is not an instance of the declared resource type, and returns the
	 * previous value.
	 */
	@Override
	public Object setResource(Object resource) {
		if(!this.resourceClazz.isInstance(resource)){
			throw new RuntimeException("");
		}
		final Object old = this.resource;
		this.resource = resource;
		return old;
	}
	@Override
	public int getPriority() {
		return this.priority;
	}
}
