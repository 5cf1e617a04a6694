/*
 * Pairs a reflected setter method with the property name it is bound to.
 */
package v.server.unit.property;

import java.lang.reflect.Method;

/**
 * set方法属性配置: 属性名
 */
public class PropertyMethodConfig {
	private final Method method;
	public String name;//setFoo -> foo
	
	public PropertyMethodConfig(Method method, String name) {
		this.method = method;
		this.name = name;
	}
	
	public Method getMethod() {
		return method;
	}
}
