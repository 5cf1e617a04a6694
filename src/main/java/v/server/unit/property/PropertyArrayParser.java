/*
 * Builds an array from a property that is either a single value or indexed entries. The inherited
 * list logic collects the elements through the element parser, then the element type picks a
 * primitive converter or a typed object array.
 */
package v.server.unit.property;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Properties;

class PropertyArrayParser extends PropertyListParser {
	/**
	 * Component type of the result. Primitive types such as int.class choose a converter; any
	 * other class produces an array of that class.
	 */
	final Class ctype;
	
	
	public PropertyArrayParser(Class ctype,PropertyParser parser) {
		super(parser);
		this.ctype = ctype;
	}

	@Override
	public Object parse(Properties prop,String prefix,String key){
		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) super.parse(prop, prefix, key);
		// A null list means neither the plain key nor key[0] was found, so the array is null
		// rather than empty.
		if(list==null){
			return null;
		}
		if(ctype == int.class){
			return toInts(list);
		}else if(ctype == long.class){
			return toLongs(list);
		}else if(ctype == short.class){
			return toShorts(list);
		}else if(ctype == byte.class){
			return toBytes(list);
		}else if(ctype == float.class){
			return toFloats(list);
		}else if(ctype == double.class){
			return toDoubles(list);
		}else if(ctype == boolean.class){
			return toBooleans(list);
		}
		// Array.newInstance makes an array of the real component type, for example String[] with
		// list.size() slots, so the cast to Object[] and toArray give a correctly typed array.
		return list.toArray((Object[])Array.newInstance(ctype, list.size()));
	}
	
	/**
	 * Each converter unboxes the elements in list order. The element parser must produce the
	 * matching wrapper type, here Integer, or the cast throws ClassCastException.
	 */
	private final static int[] toInts(List list){
		int[] r = new int[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Integer) obj;
		}
		return r;
	}
	
	private final static long[] toLongs(List list){
		long[] r = new long[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Long) obj;
		}
		return r;
	}
	
	private final static short[] toShorts(List list){
		short[] r = new short[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Short) obj;
		}
		return r;
	}
	
	private final static byte[] toBytes(List list){
		byte[] r = new byte[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Byte) obj;
		}
		return r;
	}
	
	private final static float[] toFloats(List list){
		float[] r = new float[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Float) obj;
		}
		return r;
	}
	
	private final static double[] toDoubles(List list){
		double[] r = new double[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Double) obj;
		}
		return r;
	}
	
	private final static boolean[] toBooleans(List list){
		boolean[] r = new boolean[list.size()];
		int index = 0;
		for(Object obj:list){
			r[index++] = (Boolean) obj;
		}
		return r;
	}
}
