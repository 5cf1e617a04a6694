/*
 * Base for property setters: the public set parses a named value with the parser, then hands it to
 * the subclass's abstract set.
 */
package v.server.unit.property;

import java.util.Properties;

abstract class PropertyValueSetter {
	private final String name;
	private final PropertyParser parser;
	
	public PropertyValueSetter(String name, PropertyParser parser) {
		this.name = name;
		this.parser = parser;
	}
	//通过properties各个属性值填充obj	prefix=propertyName
	public void set(Object obj, Properties properties, String propertyName) {
		Object value = parser.parse(properties, propertyName, name);
		// A null parse result skips the write, so the target keeps its current value.
		if (value != null) set(obj, value);
	}
	
	public String getName() {
		return name;
	}
	
	abstract void set(Object obj, Object value);
}
