/*
 * Same scan as the list parser, but the values go into a HashSet, so duplicates collapse and order
 * is not kept.
 */
package v.server.unit.property;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

class PropertySetParser implements PropertyParser {

	final PropertyParser parser;
	
	public PropertySetParser(PropertyParser parser) {
		this.parser = parser;
	}

	@Override
	public Object parse(Properties prop, String prefix, String key) {
		return parse(null,parser, prop, prefix, key);
	}

	public final static Object parse(Set set,PropertyParser parser,Properties prop, String prefix, String key){
		Object obj;
		if((obj=parser.parse(prop, prefix, key))==null){
			int index = 0;
			// For example, tags[0]=a, tags[1]=a and tags[2]=b give the set {a, b}, and the scan
			// stops at the first missing index.
			while((obj = parser.parse(prop, prefix, new StringBuilder(key).append('[').append(index).append(']').toString()))!=null){
				if(set==null){
					set = new HashSet();
				}
				set.add(obj);
				index++;
			}
			return set;
		}else{
			// A plain-key match replaces the set passed in with a new one-element set.
			set = new HashSet();
			set.add(obj);
			return set;
		}
	}
	
}
