/*
 * Stores a parsed property value directly into a reflected field of the target object.
 */
package v.server.unit.property;

import java.lang.reflect.Field;

final class PropertyValueFieldSetter extends PropertyValueSetter {
	private final Field field;
	
	public PropertyValueFieldSetter(String name, Field field, PropertyParser parser) {
		super(name, parser);
		this.field = field;
	}
	
	@Override
	void set(Object obj, Object value) {
		try {
			field.set(obj, value);
		} catch (Throwable e) {
			// Every throwable, checked or not, is rethrown wrapped in RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
