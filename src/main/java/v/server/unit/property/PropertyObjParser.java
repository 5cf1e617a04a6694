/*
 * Builds an object from every property under a prefix. It creates an instance with
 * ClassHelper.newObj, then applies each registered setter to it in the order the setters were
 * added. Because an object has no value of its own, it counts as present when any key starts with
 * the full key plus a dot.
 */
package v.server.unit.property;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import v.server.helper.ClassHelper;

class PropertyObjParser extends PropertyAbsParser {
	final Class<?> clazz;
	final List<PropertyValueSetter> setters;

	public PropertyObjParser(Class<?> clazz) {
		this.clazz = clazz;
		this.setters = new LinkedList<>();
	}

	public void addSetter(PropertyValueSetter setter){
		this.setters.add(setter);
	}
	
	/**
	 * Linear search by setter name that reports whether a setter with that name is already
	 * registered.
	 */
	public boolean containSetter(String name){
		for(PropertyValueSetter setter:this.setters){
			if(setter.getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	

	@Override
	protected Object parse0(Properties prop, String pkey) {
		Object obj = ClassHelper.newObj(clazz);
		this.parse(obj, prop, pkey);
		return obj;
	}
	

	/**
	 * Fills an existing object, so parse0 and direct callers share the same setter pass.
	 */
	public void parse(Object obj,Properties prop,String pkey){
		for(PropertyValueSetter setter :this.setters){
			setter.set(obj, prop, pkey);
		}
	}
	
	@Override
	protected boolean containsKey(Properties prop, String pkey) {
		// The trailing dot means pkey "db" matches "db.url" but not "dbx.url".
		String head = pkey + '.';
		for(Object k:prop.keySet()){
			if(k.toString().startsWith(head)){
				return true;
			}
		}
		return false;
	}
	
	
}
