/*
 * Collects every property under "prefix.key." into a map keyed by the next key segment, with each
 * value produced by the wrapped parser given the extended prefix.
 */
package v.server.unit.property;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class PropertyMapParser implements PropertyParser {

	final PropertyParser parser;
	
	public PropertyMapParser(PropertyParser parser) {
		this.parser = parser;
	}


	@Override
	public Object parse(Properties prop, String prefix, String key) {
		return parse(null,parser, prop, prefix, key);
	}

	/**
	 * The map is created only when a non-null value appears, so null is returned if none do; keys
	 * sharing a segment are parsed again and overwrite one another.
	 */
	public final static Map parse(Map map,PropertyParser parser,Properties prop, String prefix, String key){
		prefix = new StringBuilder(32).append(prefix).append('.').append(key).toString();
		String head = prefix + '.';
		int index = head.length();
		for(Object obj :prop.keySet()){
			String k = obj.toString();
			if(k.startsWith(head)){
				String name = getName(k,index);
				Object v = parser.parse(prop, prefix, name);
				if(v!=null){
					if(map==null){
						map = new HashMap();
					}
					map.put(name, v);
				}
			}
		}
		return map;
	}
	
	/**
	 * Example: for "p.k.items[2].x" with index after "p.k.", the segment "items[2]" ends in ']' so
	 * it is cut at '[', giving "items".
	 */
	private final static String getName(String key,int index){
		int index2 = key.indexOf('.', index);
		if(index2==-1){
			index2 = key.length();
		}
		if(key.charAt(index2-1)==']'){
			final int a = key.indexOf('[', index);
			// A '[' right at index is kept, so "[0]" stays whole.
			if(a>index && a<index2){
				index2 = a;
			}
		}
		if(index2==index){
			return "";
		}else{
			return key.substring(index, index2);
		}
	}
	

}
