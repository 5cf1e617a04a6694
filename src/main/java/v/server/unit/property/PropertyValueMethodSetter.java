/*
 * Applies a parsed property value by invoking a reflected one-argument setter method on the target
 * object.
 */
package v.server.unit.property;

import java.lang.reflect.Method;

final class PropertyValueMethodSetter extends PropertyValueSetter {
	protected final Method method;
	
	public PropertyValueMethodSetter(String name, Method method, PropertyParser parser) {
		super(name, parser);
		this.method = method;
	}
	
	@Override
	void set(Object obj, Object value) {
		try {
			method.invoke(obj, value);
		} catch (Throwable e) {
			// Exceptions thrown inside the setter arrive here wrapped in
			// InvocationTargetException.
			throw new RuntimeException(e);
		}
	}
}
