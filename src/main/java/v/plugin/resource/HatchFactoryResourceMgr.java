/*
 * Registers objects as resource cells, wires their annotated fields to other cells, and brings
 * them to life in order. addCell and addCellObj scan non-final fields for VResource and
 * VBuilderResource and record each one as a dependency; builder fields also register the builder
 * class. addResource adds ready objects. init then resolves dependencies, builds builders, injects
 * fields and initializes cells by priority, moving each between the embryos, childs, youths and
 * adults lists according to its status. cells and cellMap index every cell, while lookups return
 * only adult resources.
 */
package v.plugin.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;

import v.Destoryable;
import v.ObjBuilder;
import v.common.helper.NumberHelper;
import v.common.helper.StrUtil;
import v.common.unit.DefEnumeration;
import v.plugin.annotation.VBuilderResource;
import v.plugin.annotation.VIgnore;
import v.plugin.annotation.VResource;
import v.plugin.annotation.VResourceConfig;
import v.server.helper.ClassHelper;
import v.server.unit.property.PropertyFieldConfig;
import v.server.unit.property.PropertyHandler;
import v.server.unit.property.PropertyMethodConfig;
import v.server.unit.property.PropertyUtil;

public class HatchFactoryResourceMgr implements Destoryable, VPResourceMgr{
	private final PropertyUtil propertiesUtil;
	private final Properties properties;
	private VPResourceHandler resourceHandler;
	
	/**
	 * cells keeps every registered cell in insertion order. cellMap indexes them by name, and a
	 * later cell added through addResource replaces an earlier map entry with the same name.
	 */
	private final List<CellResourceEntity> cells;
	private final Map<String, CellResourceEntity> cellMap;
	
	/**
	 * Stage lists filled by recordStage from each cell's status; youths is a PriorityQueue ordered
	 * by compareTo.
	 */
	private final List<CellResourceEntity> embryos;
	private final List<CellResourceEntity> childs;
	private final Queue<CellResourceEntity> youths;
	private final List<CellResourceEntity> adults;
	
	/**
	 * Controls which members PropertyUtil fills from properties. It refuses every field when the
	 * class given is an ObjBuilder, and any field carrying VIgnore, VResource or VBuilderResource,
	 * since those are either skipped or set as dependencies. Methods are refused only when marked
	 * VIgnore.
	 */
	private static final PropertyHandler HANDLER = new PropertyHandler() {
		
		@Override
		public boolean allowField(Class<?> clazz, PropertyFieldConfig config) {
			if(ObjBuilder.class.isAssignableFrom(clazz)){
				return false;
			}
			
			final Field field = config.getField();
			
			if(field.getAnnotation(VIgnore.class) != null){
				return false;
			}
			if(field.getAnnotation(VResource.class) != null){
				return false;
			}
			if(field.getAnnotation(VBuilderResource.class) != null){
				return false;
			}
			
			return true;
		}
		
		@Override
		public boolean allowMethod(Class<?> clazz, PropertyMethodConfig config) {
			return config.getMethod().getAnnotation(VIgnore.class) == null;
		}
	};
	
	public HatchFactoryResourceMgr(Properties properties){
		this.properties = properties;
		this.propertiesUtil = new PropertyUtil(HANDLER);
		
		this.cells = new LinkedList<CellResourceEntity>();
		this.cellMap = new HashMap<String, CellResourceEntity>();
		this.embryos = new LinkedList<CellResourceEntity>();
		this.childs = new LinkedList<CellResourceEntity>();
		this.youths = new PriorityQueue<CellResourceEntity>();
		this.adults = new LinkedList<CellResourceEntity>();
	}
	
	/**
	 * Unnamed resources get a name derived from their class, so two resources of the same class
	 * map to the same name.
	 */
	@Override
	public void addResource(Object res) {
		this.addResource(getName(null, res.getClass(), null), res, null);
	}
	
	@Override
	public void addResource(Object res, Destoryable destory) {
		this.addResource(getName(null, res.getClass(), null), res, destory);
	}
	
	@Override
	public void addResource(String name, Object res) {
		this.addResource(name, res, null);
	}
	
	@Override
	public void addResource(String name, Object res, Destoryable destory) {
		// Ready objects become adult cells at once, with no field scanning or dependency handling.
		this.addCell0(new CellResourceEntity(0, name, destory, res));
	}
	
	/**
	 * Reads name and priority from VResource and the properties package from VResourceConfig.
	 * Without VResource the priority is Integer.MAX_VALUE, so the cell inits after those with
	 * lower priorities.
	 */
	public void addCell(Class<?> clazz){
		final VResource res = clazz.getAnnotation(VResource.class);
		final VResourceConfig resConf = clazz.getAnnotation(VResourceConfig.class);
		this.addCell(
				res == null ? Integer.MAX_VALUE : res.priority(), 
				res == null ? null : res.value(),
				resConf == null ? null : resConf.value(), 
				clazz
			);
	}
	
	
	public void addCellObj(Object obj){
		final Class<?> clazz = obj.getClass();
		final VResource res = clazz.getAnnotation(VResource.class);
		final VResourceConfig resConf = clazz.getAnnotation(VResourceConfig.class);
		this.addCellObj(
				res == null ? Integer.MAX_VALUE : res.priority(), 
				res == null ? null : res.value(),
				resConf == null ? null : resConf.value(), 
					obj
				);
	}
	
	
	/**
	 * Checks the derived name before instantiating, so an already registered class is not created
	 * twice; a duplicate name is silently skipped.
	 */
	public void addCell(int priority, String name, String config, Class<?> clazz){
		name = getName(name, clazz, config);
		
		if(this.containsCell(name)){
			return ;
		}
		this.addCellObj(priority, name, config, ClassHelper.newObj(clazz));
	}
	
	
	
	/**
	 * Final fields are left out of dependency scanning. Properties are applied only after all
	 * fields are scanned, because setProperties picks the stage from the dependency count.
	 */
	public void addCellObj(int priority, String name, String config, Object obj){
		final Class<?> clazz = obj.getClass();
		name = getName(name, clazz, config);
		
		if(this.containsCell(name)){
			return ;
		}
		
		CellResourceEntity entity = new CellResourceEntity(priority, name, config, obj);
		for(Field field : ClassHelper.getAllFields(clazz).values()){
			if(Modifier.isFinal(field.getModifiers())){
				continue;
			}
			this.handleField(field, entity);
		}
		entity.setProperties(properties, propertiesUtil);
		this.addCell0(entity);
	}
	
	/**
	 * A VBuilderResource field both becomes a dependency and registers its builder class as a
	 * cell, which recurses into that builder's own fields. The dependency uses the annotation's
	 * name, so the default empty name means a lookup by type against the builder's getType. A
	 * VResource field only becomes a dependency. setAccessible lets private fields be set later.
	 */
	private void handleField(Field field, CellResourceEntity entity){
		VBuilderResource builderAnno; 
		if(null != (builderAnno = field.getAnnotation(VBuilderResource.class))){
			field.setAccessible(true);
			entity.addDepend(new ResourceDepend(builderAnno.name(), 
					field.getType(), Modifier.isStatic(field.getModifiers()), field));
			this.addCell(
					builderAnno.priority(), 
					builderAnno.name(), 
					builderAnno.propertisPackage(), 
					builderAnno.value());
		}else{
			VResource resourceAnno;
			if(null != (resourceAnno = field.getAnnotation(VResource.class))){
				field.setAccessible(true);
				entity.addDepend(new ResourceDepend(resourceAnno.value(), 
						field.getType(), Modifier.isStatic(field.getModifiers()), field));
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T>T getResource(String name){
		CellResourceEntity entity = this.cellMap.get(name);
		if(entity != null && entity.getStatus() == CellResourceEntity.STATUS_ADULT){
			return (T) entity.getResource();
		}
		return null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getResource(Class<T> clazz){
		Object t = this.getResource(getName(null, clazz, null));
		if(t != null){
			return (T) t;
		}
		for(CellResourceEntity entity : adults){
			if(clazz.isAssignableFrom(entity.getResourceType())){
				return (T) entity.getResource();
			}
		}
		return null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> getResources(Class<T> clazz) {
		List<T> lst = new LinkedList<T>();
		for(CellResourceEntity entity : adults){
			if(clazz.isAssignableFrom(entity.getResourceType())){
				lst.add((T) entity.getResource());
			}
		}
		return lst;
	}
	
	/**
	 * Keeps sweeping embryos while the previous sweep moved at least one cell on; resolved cells
	 * leave embryos and are filed by their new status.
	 */
	private void dependCells(){
		boolean flag;
		do{
			flag = false;
			for(Iterator<CellResourceEntity> it = this.embryos.iterator(); it.hasNext();){
				CellResourceEntity cell = it.next();
				if(cell.depends(this)){
					it.remove();
					this.recordStage(cell);
					flag = true;
				}
			}
		}while(flag);
	}
	
	/**
	 * Returns false, leaving everything in place, when any cell still has an unresolved
	 * dependency. Otherwise the handler sees the current youths first; then each builder is built,
	 * filed as youth and shown to the handler; then every youth is injected and all are
	 * initialized in ascending priority.
	 */
	public boolean init(){
		this.dependCells();
		if(embryos.size() > 0){
			return false;
		}
		
		if(this.resourceHandler != null){
			for(CellResourceEntity resource : youths){
				this.resourceHandler.onResource(this, resource);
			}
		}
		
		// Building moves a child to youth, so recordStage adds it to youths for the inject and
		// init passes below.
		for(CellResourceEntity resource : childs){
			resource.build();
			this.recordStage(resource);
			
			if(this.resourceHandler != null){
				this.resourceHandler.onResource(this, resource);
			}
		}
		childs.clear();
		
		for(CellResourceEntity resource : youths){
			resource.inject();
		}
		
		// PriorityQueue iteration is not in priority order, so a sorted copy fixes the init order.
		// For example, priorities 5, 1 and Integer.MAX_VALUE init as 1, then 5, then the default.
		CellResourceEntity[] sorted = youths.toArray(new CellResourceEntity[youths.size()]);
		Arrays.sort(sorted);
		for(CellResourceEntity resource : sorted){
			resource.init(this);
			this.recordStage(resource);
		}
		youths.clear();
		return true;
	}
	
	
	@Override
	public void destory() {
		// The handler is notified before anything is torn down. Only adult cells are destroyed;
		// other cells are just dropped when the indexes are cleared.
		if(this.resourceHandler != null){
			this.resourceHandler.onDestory(this);
		}
		
		for(CellResourceEntity res : this.adults){
			res.destory();
			this.cells.remove(res);
		}
		this.adults.clear();
		this.propertiesUtil.clearParserCache();
		this.cells.clear();
		this.cellMap.clear();
	}
	
	private void addCell0(CellResourceEntity res){
		this.cells.add(res);
		this.cellMap.put(res.name, res);
		this.recordStage(res);
	}
	
	/**
	 * Files a cell in the list matching its status; a dead cell matches no case and is not filed
	 * anywhere.
	 */
	private void recordStage(CellResourceEntity res){
		switch (res.getStatus()) {
		case CellResourceEntity.STATUS_EMBRYO:
			embryos.add(res);
			break;
		case CellResourceEntity.STATUS_CHILD:
			childs.add(res);
			break;
		case CellResourceEntity.STATUS_YOUTH:
			youths.add(res);
			break;
		case CellResourceEntity.STATUS_ADULT:
			adults.add(res);
			break;
		}
	}
	
	CellResourceEntity getCell(String name, Class<?> clazz){
		// With an empty name, scans cells in insertion order for the first whose type is
		// assignable to clazz, removing dead cells met on the way. With a name, it uses cellMap.
		// Either way a cell at any live stage, even embryo, counts as a match.
		if(StrUtil.isEmpty(name)){
			CellResourceEntity cell;
			for(Iterator<CellResourceEntity> it = cells.iterator(); it.hasNext();){
				cell = it.next();
				if(cell.getStatus() == CellResourceEntity.STATUS_DEAD){
					it.remove();
					cellMap.remove(cell.name, cell);
				}else{
					if(clazz.isAssignableFrom(cell.getResourceType())){
						return cell;
					}					
				}
			}
		}else{
			CellResourceEntity cell = cellMap.get(name);
			if(cell != null && cell.getStatus() > CellResourceEntity.STATUS_DEAD){
				return cell;
			}
		}
		return null;
	}
	
	private boolean containsCell(String name){
		CellResourceEntity cell = cellMap.get(name);
		if(cell != null && cell.getStatus() > CellResourceEntity.STATUS_DEAD){
			return true;
		}
		return false;
	}
	
	/**
	 * 未指定名称时，以类名、类哈希值及配置包名生成默认名称
	 */
	private final static String getName(String name, Class<?> clazz, String config){
		if(!StrUtil.isEmpty(name)){
			return name;
		}
		StringBuilder sb = new StringBuilder(64);
		// With config jdbc the result reads <class name>(0x<hash>)-jdbc; the class hash code ties
		// the name to the loaded class.
		sb.append(clazz.getName()).append("(0x");
		NumberHelper.to32Str(sb, clazz.hashCode());
		sb.append(')');
		if(!StrUtil.isEmpty(config)){
			sb.append('-').append(config);
		}
		
		return sb.toString();
	}

	@Override
	public Enumeration<VPResourceEntity> enumeration() {
		// Enumerates every registered cell at any stage, backed by the live cells iterator.
		return new DefEnumeration<VPResourceEntity>(cells.iterator());
	}

	@Override
	public VPResourceHandler getResourceHandler() {
		return this.resourceHandler;
	}

	@Override
	public VPResourceHandler setResourceHandler(VPResourceHandler resHandler) {
		final VPResourceHandler old = this.resourceHandler;
		this.resourceHandler = resHandler;
		return old;
	}
}
