/*
 * Records one field that must receive another cell's resource: the lookup name, the field type and
 * whether the field is static, plus the matched cell once resolved. setValue writes that cell's
 * current resource into the field.
 */
package v.plugin.resource;

import java.lang.reflect.Field;

class ResourceDepend{
	final String name;
	final Class<?> clazz;
	final boolean isStatic;
	final Field field;
	
	CellResourceEntity resource;
	
	public ResourceDepend(String name, Class<?> clazz,boolean isStatic, Field field) {
		this.name = name;
		this.clazz = clazz;
		this.isStatic = isStatic;
		this.field = field;
	}
	
	public void setResource(CellResourceEntity res){
		this.resource = res;
	}
	
	public boolean isDepend(){
		return this.resource != null;
	}
	
	public boolean isActive(){
		return this.resource != null && 
				this.resource.getStatus() > CellResourceEntity.STATUS_CHILD;
	}
	
	/**
	 * For static fields the instance is replaced by the declaring class, since Field.set ignores
	 * the target for statics. Reflection failures are rethrown as RuntimeException.
	 */
	public void setValue(Object t){
		if(this.isStatic){
			t = field.getDeclaringClass();
		}
		try {
			this.field.set(t, resource.getResource());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
