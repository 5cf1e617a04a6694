/*
 * Base for single-value parsers: it joins prefix and key with a dot, so "db" and "port" give
 * "db.port", and calls parse0 only when containsKey finds that full key. Otherwise it returns
 * null.
 */
package v.server.unit.property;

import java.util.Properties;

public abstract class PropertyAbsParser implements PropertyParser {
	
	@Override
	public Object parse(Properties prop,String prefix,String key){
		String pkey = new StringBuilder().append(prefix).append('.').append(key).toString();
		if(this.containsKey(prop, pkey)){
			return this.parse0(prop, pkey);
		}else{
			return null;
		}
	}

	protected boolean containsKey(Properties prop,String pkey){
		return prop.containsKey(pkey);
	}
	
	protected abstract Object parse0(Properties prop,String pkey);

}
