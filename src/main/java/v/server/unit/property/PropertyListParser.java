/*
 * Reads a list: a plain key gives a one-element list, otherwise it reads key[0], key[1] and so on
 * until the first missing index.
 */
package v.server.unit.property;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

class PropertyListParser implements PropertyParser {

	final PropertyParser parser;
	
	public PropertyListParser(PropertyParser parser) {
		this.parser = parser;
	}

	@Override
	public Object parse(Properties prop, String prefix, String key) {
		return parse(null,parser, prop, prefix, key);
	}

	public final static List parse(List list,PropertyParser parser,Properties prop, String prefix, String key){
		Object obj;
		if((obj=parser.parse(prop, prefix, key))==null){
			int index = 0;
			// With hosts[0] and hosts[1] present but hosts[2] missing, the list has two items. An
			// entry such as hosts[3] after the gap is never reached.
			while((obj = parser.parse(prop, prefix, new StringBuilder(key).append('[').append(index).append(']').toString()))!=null){
				if(list==null){
					list = new LinkedList();
				}
				list.add(obj);
				index++;
			}
			// Returns the list passed in, or null if none was passed and no indexed entry was
			// found.
			return list;
		}else{
			// When the plain key matches, the list passed in is replaced by a new one-element list
			// rather than added to.
			list = new LinkedList();
			list.add(obj);
			return list;
		}
	}
	
}
