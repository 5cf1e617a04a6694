/*
 * Shared parsers for single scalar values. Each one inherits the key check from PropertyAbsParser,
 * so an absent key gives null before any conversion. When the key is present, the raw string read
 * under the full dotted key is handed to ParseUtil with the target wrapper class.
 */
package v.server.unit.property;

import java.util.Properties;

import v.common.helper.ParseUtil;

class PropertyBaseParser {

	public final static PropertyParser INT_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Integer.class);
		}
	};
	
	public final static PropertyParser LONG_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Long.class);
		}
	};
	
	public final static PropertyParser SHORT_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Short.class);
		}
	};
	
	public final static PropertyParser BYTE_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Byte.class);
		}
	};
	
	public final static PropertyParser FLOAT_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Float.class);
		}
	};
	
	public final static PropertyParser DOUBLE_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parse(prop.getProperty(pkey), Double.class);
		}
	};
	
	/**
	 * Booleans go through ParseUtil.parseBoolean instead of the class-based parse used by the
	 * numeric parsers.
	 */
	public final static PropertyParser BOOL_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return ParseUtil.parseBoolean(prop.getProperty(pkey));
		}
	};
	
	/**
	 * Returns the raw string with no conversion.
	 */
	public final static PropertyParser STRING_PARSER = new PropertyAbsParser() {
		@Override
		protected Object parse0(Properties prop, String pkey) {
			return prop.getProperty(pkey);
		}
	};
	
	
}
