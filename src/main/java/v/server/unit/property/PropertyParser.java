/*
 * Reads one value for a prefix and key; the collection parsers treat null as absent.
 */
package v.server.unit.property;

import java.util.Properties;

interface PropertyParser {
	
	
	
	Object parse(Properties prop,String prefix,String key);
	
	
}
