/*
 * Pairs a reflected field with its property name and an optional setter name; isUseSetMethod
 * returns true whenever setMethod is non-null.
 */
package v.server.unit.property;

import java.lang.reflect.Field;

/**
 * 字段属性配置: 属性名及set方法名
 */
public class PropertyFieldConfig {
	private final Field field;
	public String name;//前缀之下的属性名
	public String setMethod;//set方法名, 为空则直接设置字段
	
	public PropertyFieldConfig(Field field, String name, String setMethod) {
		this.field = field;
		this.name = name;
		this.setMethod = setMethod;
	}
	
	public Field getField() {
		return field;
	}
	
	public boolean isUseSetMethod() {
		return setMethod != null;
	}
}
