/*
 * Lets callers decide, for each class, which fields and methods are allowed.
 */
package v.server.unit.property;

/**
 * 属性过滤配置
 */
public interface PropertyHandler {
	
	public boolean allowField(Class<?> clazz,PropertyFieldConfig field);
	
	public boolean allowMethod(Class<?> clazz,PropertyMethodConfig method);
	
}
