/*
 * Copies instance field values by name between objects, or between an object and a map. Each class
 * is described by a scheme of its non-static fields not marked CopyIgnore, superclass fields
 * included, cached per CopyHelper instance. Every copy overload gets its schemes from getScheme,
 * which builds each class's scheme once, then reads through CField.get and writes through
 * CField.set. CField.set silently skips final fields and values whose runtime type does not fit.
 * Names missing on either side are skipped.
 */
package v.server.helper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 快速复制, 只复制非静态字段
 */
public final class CopyHelper{
	/**
	 * Cache of class to field-name scheme; the ConcurrentHashMap lets lookups run without the
	 * lock.
	 */
	private final Map<Class, Map<String, CField>>objSchemes=new ConcurrentHashMap<>();
	
	@Override
	protected void finalize()throws Throwable{
		objSchemes.clear();
	}
	
	/**
	 * 获得字段描述
	 */
	private final Map<String,CField>getScheme(Class clazz){
		// Double-checked lookup: a fast read without the lock, then a second check under it, so
		// each class's scheme is built once per instance.
		Map<String,CField>scheme=objSchemes.get(clazz);
		if(scheme==null)synchronized(this){
			if((scheme=objSchemes.get(clazz))==null){
				// A HashMap is used, so scheme iteration and copy(Object, Map) output do not
				// follow declaration order.
				scheme=getFields(clazz,new HashMap<String,CField>());
				objSchemes.put(clazz, scheme);
			}
		}
		return scheme;
	}
	
	/**
	 * 获得所有字段
	 */
	private final Map<String,CField>getFields(Class clazz, Map<String, CField>cfields){
		// Superclass fields are added first, so a subclass field with the same name replaces the
		// one it hides.
		if(clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class)getFields(clazz.getSuperclass(),cfields);
		int mod;
		String fn;
		for(Field f : clazz.getDeclaredFields()){
			if(!Modifier.isStatic((mod=f.getModifiers()))){
				if(f.getAnnotation(CopyIgnore.class)==null){
					fn=f.getName().intern();
					// Needed so that private and protected fields can be read and written.
					f.setAccessible(true);
					cfields.put(fn, new CField(Modifier.isFinal(mod),f));
				}
			}
		}
		return cfields;
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param from 从
	 * @param to 到
	 */
	public final void copy(Object from, Object to){
		if(from == null || to == null)throw new NullPointerException();
		Map<String, CField>f1=getScheme(from.getClass());
		Map<String, CField>f2=getScheme(to.getClass());
		CField cf;
		for(Map.Entry<String, CField>e : f1.entrySet()){
			if((cf=f2.get(e.getKey()))!=null){
				// Only the field name must match; set skips a value that does not fit the target
				// field's type.
				cf.set(to,e.getValue().get(from));
			}
		}
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param from 从
	 * @param to 到
	 * @param names 字段名称
	 */
	public final void copy(Object from, Object to, String... names){
		if(from == null || to == null)throw new NullPointerException();
		Map<String, CField>f1=getScheme(from.getClass());
		Map<String, CField>f2=getScheme(to.getClass());
		CField c1, c2;
		for(String n : names){
			if((c1=f1.get(n))!=null&&(c2=f2.get(n))!=null){
				c2.set(to, c1.get(from));
			}
		}
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param map 从
	 * @param obj 到
	 */
	public final void copy(Map<String, Object> map, Object obj){
		if(map == null || obj == null)throw new NullPointerException();
		Map<String, CField>ss=getScheme(obj.getClass());
		CField cf;
		for(Map.Entry<String, Object>e : map.entrySet()){
			// A null map value is written only to reference fields, since checkFieldType rejects
			// null for primitives.
			if((cf=ss.get(e.getKey()))!=null)cf.set(obj,e.getValue());
		}
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param map 从
	 * @param obj 到
	 * @param names 字段名称
	 */
	public final void copy(Map<String, Object> map, Object obj, String... names){
		if(map == null || obj == null)throw new NullPointerException();
		Map<String, CField>ss=getScheme(obj.getClass());
		CField cf;
		for(String n : names){
			// A name absent from the map yields null, which clears a reference field of that name.
			if((cf=ss.get(n))!=null)cf.set(obj, map.get(n));
		}
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param obj
	 * @param map
	 */
	public final void copy(Object obj, Map<String, Object> map){
		if(obj == null || map == null)throw new NullPointerException();
		Map<String, CField>ss=getScheme(obj.getClass());
		for(Map.Entry<String, CField>e : ss.entrySet()){
			// Final fields are included, because only set checks isFinal.
			map.put(e.getKey(), e.getValue().get(obj));
		}
	}
	
	/**
	 * 复制公共字段
	 * 
	 * @param obj 从
	 * @param map 到
	 * @param names 字段名称
	 */
	public final void copy(Object obj, Map<String, Object> map, String... names){
		if(obj == null || map == null)throw new NullPointerException();
		Map<String, CField>ss=getScheme(obj.getClass());
		CField cf;
		for(String n : names){
			if((cf=ss.get(n))!=null)map.put(n, cf.get(obj));
		}
	}
	
	/**
	 * 将obj的可用字段转为map
	 */
	public final Map<String,Object>objToMap(Object obj){
		if(obj == null)throw new NullPointerException();
		Map<String,Object>ss=new LinkedHashMap<>();
		if(obj instanceof Map){
			// Map input is copied with keys turned into strings by toString; a null key throws
			// NullPointerException.
			for(Map.Entry<?,?>e:((Map<?,?>)obj).entrySet()){
				ss.put(e.getKey().toString(), e.getValue());
			}
		}else copy(obj,ss);
		return ss;
	}
	
	/**
	 * For reference types, null is accepted and otherwise the value's class must be assignable to
	 * the field type. For primitives, null is rejected and only the matching wrapper is accepted,
	 * with no widening: an Integer for a long field returns false.
	 */
	private final static boolean checkFieldType(Class<?> type, Object v){
		if(Object.class.isAssignableFrom(type)){
			if(v==null)return true;
			Class<?> vc=v.getClass();
			if(vc!=type&&!type.isAssignableFrom(vc))return false;
			return true;
		}
		if(v==null)return false;
		Class<?>vc=v.getClass();
		if(type==int.class){
			if(vc!=Integer.class&&!Integer.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==boolean.class){
			if(vc!=Boolean.class&&!Boolean.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==double.class){
			if(vc!=Double.class&&!Double.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==long.class){
			if(vc!=Long.class&&!Long.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==byte.class){
			if(vc!=Byte.class&&!Byte.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==short.class){
			if(vc!=Short.class&&!Short.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==char.class){
			if(vc!=Character.class&&!Character.class.isAssignableFrom(vc))return false;
			return true;
		}else if(type==float.class){
			if(vc!=Float.class&&!Float.class.isAssignableFrom(vc))return false;
			return true;
		}
		// Any other primitive type, such as void, accepts nothing.
		return false;
	}
	
	/**
	 * Field 封装
	 */
	private final static class CField{
		public final boolean isFinal;
		public final Field field;
		
		public CField(boolean isFinal, Field field){
			this.isFinal=isFinal;
			this.field=field;
		}
		
		public Object get(Object obj){
			try{
				return field.get(obj);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
		
		public void set(Object obj, Object value){
			// Writing to a final field is skipped silently instead of attempting the reflective
			// set.
			if(isFinal)return;//防止set出错
			if(checkFieldType(field.getType(), value)){
				try{
					// Checked failures from the reflective set are rethrown as RuntimeException.
					field.set(obj, value);
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * 复制的时候忽略
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface CopyIgnore{
	}
}
