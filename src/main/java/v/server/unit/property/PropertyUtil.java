/*
 * Fills objects from a java.util.Properties by reflection: a per-class PropertyObjParser is looked
 * up or built, then asked to parse the properties under a prefix into the object. Building a class
 * parser scans its non-final fields and then its one-argument set methods, pairing each accepted
 * member with a value parser chosen from its declared generic type. Primitives, their wrappers and
 * String get shared base parsers; lists, sets, String-keyed maps and arrays get nested parsers;
 * any other class gets another object parser. Object parsers are cached per instance, and an
 * optional PropertyHandler can reject fields and methods.
 */
package v.server.unit.property;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import v.common.helper.CharHelper;
import v.common.helper.StrUtil;
import v.server.helper.ClassHelper;

public class PropertyUtil {
	/**
	 * Shared by every instance; filled once in the static block and only read afterwards. Each
	 * primitive and its wrapper map to the same parser, so int and Integer members parse alike.
	 */
	protected static final Map<Class<?>, PropertyParser> baseMap = new IdentityHashMap<>();
	static {//基本类型Map
		baseMap.put(int.class, PropertyBaseParser.INT_PARSER);
		baseMap.put(Integer.class, PropertyBaseParser.INT_PARSER);
		baseMap.put(long.class, PropertyBaseParser.LONG_PARSER);
		baseMap.put(Long.class, PropertyBaseParser.LONG_PARSER);
		baseMap.put(short.class, PropertyBaseParser.SHORT_PARSER);
		baseMap.put(Short.class, PropertyBaseParser.SHORT_PARSER);
		baseMap.put(byte.class, PropertyBaseParser.BYTE_PARSER);
		baseMap.put(Byte.class, PropertyBaseParser.BYTE_PARSER);
		baseMap.put(float.class, PropertyBaseParser.FLOAT_PARSER);
		baseMap.put(Float.class, PropertyBaseParser.FLOAT_PARSER);
		baseMap.put(double.class, PropertyBaseParser.DOUBLE_PARSER);
		baseMap.put(Double.class, PropertyBaseParser.DOUBLE_PARSER);
		baseMap.put(boolean.class, PropertyBaseParser.BOOL_PARSER);
		baseMap.put(Boolean.class, PropertyBaseParser.BOOL_PARSER);
		baseMap.put(String.class, PropertyBaseParser.STRING_PARSER);
	}
	/**
	 * Per-instance cache of object parsers, keyed by class identity; every access synchronizes on
	 * the map itself because IdentityHashMap is not thread-safe.
	 */
	protected final Map<Class<?>, PropertyObjParser> objMap;//缓存构建Map
	/**
	 * When null, allowConfigField and allowConfigMethod accept everything. It is only consulted
	 * while a parser is being built, so a new handler affects cached classes only after
	 * clearParserCache.
	 */
	protected PropertyHandler fieldHandler;
	
	public PropertyUtil() {
		this(null);
	}
	
	public PropertyUtil(PropertyHandler fieldHandler) {
		this.fieldHandler = fieldHandler;
		objMap = new IdentityHashMap<>();
	}
	
	/**
	 * The object is created by ClassHelper.newObj, and parsing uses the given clazz rather than
	 * asking the new object for its class.
	 */
	public <T> T properties(Properties properties, String prefix, Class<T> clazz) {
		T obj = ClassHelper.newObj(clazz);
		propertiesObj(properties, prefix, obj, clazz);
		return obj;
	}
	
	/**
	 * Uses the runtime class, so a subclass instance is parsed with the subclass's members.
	 */
	public void propertiesObj(Properties properties, String prefix, Object obj) {
		propertiesObj(properties, prefix, obj, obj.getClass());
	}
	
	public PropertyHandler getFieldHandler() {
		return fieldHandler;
	}

	public void setFieldHandler(PropertyHandler fieldHandler) {
		this.fieldHandler = fieldHandler;
	}
	
	public void clearParserCache() {
		synchronized (objMap) {
			objMap.clear();//清空缓存
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		clearParserCache();
	}

	private void propertiesObj(Properties properties, String prefix, Object obj, Class<?> clazz) {
		PropertyObjParser parser = getObjParser(clazz);
		parser.parse(obj, properties, prefix);
	}
	
	/**
	 * Base parsers are tried first, so String and primitive types never become object parsers; any
	 * other class recurses into getObjParser.
	 */
	private final PropertyParser getParser(Class<?> clazz) {
		PropertyParser parser = baseMap.get(clazz);//尝试基础解析器
		if (parser != null) return parser;
		return getObjParser(clazz);//尝试构建对象填充器
	}
	
	private final PropertyObjParser getObjParser(Class<?> clazz) {
		PropertyObjParser objParser;
		synchronized (objMap) {
			// The lock is reentrant, so a recursive call from initObjParser on the same thread
			// re-enters and can find a parser that is still being built; other threads block until
			// building ends.
			if ((objParser = objMap.get(clazz)) != null) return objParser;//已缓存: 构建中的只有本线程可见
			objParser = new PropertyObjParser(clazz);
			// Registered before initObjParser so a class whose members refer back to itself gets
			// this parser instead of recursing forever.
			objMap.put(clazz, objParser);
			initObjParser(clazz, objParser);
			return objParser;
		}
	}

	/**
	 * Fields are handled first, so a field-based setter takes precedence over a set method bearing
	 * the same property name.
	 */
	private void initObjParser(Class<?> clazz, PropertyObjParser objParser) {
		Map<String, Method> methods = ClassHelper.getAllMethods(clazz);
		Collection<Field> fields = ClassHelper.getAllFields(clazz).values();
		for (Field field : fields) {
			if (Modifier.isFinal(field.getModifiers())) continue;//final字段
			// For a boolean field isAC the name becomes AC and the setter name setAC; other fields
			// keep their names, e.g. port gives setPort.
			String name = buildName(field.getName(), field.getType());
			String setName = buildSetMethod(name);
			PropertyFieldConfig fieldConfig = new PropertyFieldConfig(field, name, setName);
			if (!allowConfigField(clazz, fieldConfig)) continue;//字段不允许
			// A set method is used only when the config asks for one and a single-parameter method
			// with that name exists; otherwise the field is written directly.
			Method setMethod = fieldConfig.isUseSetMethod() ? getMethod(methods, fieldConfig.setMethod) : null;//获取set方法
			PropertyValueSetter setter = setMethod == null ? buildFieldSetter(fieldConfig.name, field) : buildMethodSetter(fieldConfig.name, setMethod);
			objParser.addSetter(setter);//加入setter
		}
		for (Method method : methods.values()) {
			if (checkIgnore(clazz, method)) continue;
			// checkIgnore has already guaranteed a name like setX of at least four characters, so
			// setValue yields value.
			PropertyMethodConfig methodConfig = new PropertyMethodConfig(method, buildName(method.getName()));
			if (!allowConfigMethod(clazz, methodConfig)) continue;//方法不允许
			// Skips set methods whose property already has a setter from the field pass.
			if (objParser.containSetter(methodConfig.name)) continue;//已经存在字段setter
			PropertyValueSetter setter = buildMethodSetter(methodConfig.name, method);
			objParser.addSetter(setter);//加入Setter
		}
	}
	
	private final boolean checkIgnore(Class<?> clazz, Method itemMethod) {
		// Accepts only single-parameter methods named set followed by at least one character; a
		// method named just set fails the length check.
		if (itemMethod.getParameterCount() != 1) return true;//非1个参数
		String name = itemMethod.getName();
		if (name.length() < 4) return true;
		if (!name.startsWith("set")) return true;//非set方法
		return false;
	}
	
	private final boolean allowConfigField(Class<?> clazz, PropertyFieldConfig fieldConfig) {
		if (fieldHandler != null) {
			return fieldHandler.allowField(clazz, fieldConfig);
		}
		return true;
	}
	
	private final boolean allowConfigMethod(Class<?> clazz, PropertyMethodConfig methodConfig) {
		if (fieldHandler != null) {
			return fieldHandler.allowMethod(clazz, methodConfig);
		}
		return true;
	}

	private final PropertyValueMethodSetter buildMethodSetter(String name, Method setMethod) {
		// Allows private and protected setters to be invoked.
		setMethod.setAccessible(true);
		Type type = ClassHelper.getMethodParamType(setMethod, 0);
		PropertyParser parser = createParser(type);
		return new PropertyValueMethodSetter(name, setMethod, parser);
	}
	
	private final PropertyValueFieldSetter buildFieldSetter(String name, Field field) {
		field.setAccessible(true);
		Type type = ClassHelper.getFieldType(field);
		PropertyParser parser = createParser(type);
		return new PropertyValueFieldSetter(name, field, parser);
	}

	/**
	 * Dispatches on the kind of reflective Type. Parameterized types other than List, Set or Map,
	 * and type variables, reach the final exception.
	 */
	private final PropertyParser createParser(Type type) {
		if (type instanceof ParameterizedType) {
			ParameterizedType paramType = (ParameterizedType) type;
			Class<?> rawType = (Class<?>) paramType.getRawType();
			if (List.class.isAssignableFrom(rawType)) {
				return createListParser(paramType);
			} else if (Set.class.isAssignableFrom(rawType)) {
				return createSetParser(paramType);
			} else if (Map.class.isAssignableFrom(rawType)) {
				return createMapParser(paramType);//仅支持Map<String, ?>
			}
		} else if (type instanceof GenericArrayType) {//泛型数组
			return createArrayParser((GenericArrayType)type);
		} else if (type instanceof Class<?>) {//If the type is a class, it denotes that class. 
			Class<?> paramClass = (Class<?>) type;
			// A raw Collection or Map gives no element type to parse, so it is rejected.
			if (Collection.class.isAssignableFrom(paramClass)) {
				throw new RuntimeException("template T undefind");
			} else if (Map.class.isAssignableFrom(paramClass)) {
				throw new RuntimeException("template T undefind");
			} else if (isArray(paramClass)) {
				return createArrayParser(paramClass);//数组对象类型
			} return getParser(paramClass);//尝试对象	if the declared type was int, this method returns the Class for int. 
		} else if (type instanceof WildcardType) {//If it is a wildcard type, the implementation must create a java.lang.reflect.WildcardType object
			// Wildcards such as List<? extends X> are rejected, since there is no single class to
			// parse into.
			throw new RuntimeException("template type can not be ?");
		}
		throw new RuntimeException("unknown type:" + type);
	}
	
	private final PropertyListParser createListParser(ParameterizedType type) {
		Type[] args = type.getActualTypeArguments();
		PropertyParser parser = createParser(args[0]);
		return new PropertyListParser(parser);
	}
	
	private final PropertySetParser createSetParser(ParameterizedType type) {
		Type[] args = type.getActualTypeArguments();
		PropertyParser parser = createParser(args[0]);
		return new PropertySetParser(parser);
	}
	
	private final PropertyParser createMapParser(ParameterizedType type) {
		Type[] args = type.getActualTypeArguments();
		// The key type must be exactly String.class; any other key argument, including a wildcard,
		// throws.
		if (args[0] != String.class) {
			throw new RuntimeException("may key type must be string");
		}
		PropertyParser parser = createParser(args[1]);
		return new PropertyMapParser(parser);
	}
	
	private final PropertyArrayParser createArrayParser(GenericArrayType type) {
		// Covers arrays whose component is parameterized, e.g. List<String>[]; the raw List
		// becomes the array's element class and the component's own parser handles each element.
		ParameterizedType paramType = (ParameterizedType) type.getGenericComponentType();
		PropertyParser parser = createParser(paramType);
		Class<?> rawType = (Class<?>) paramType.getRawType();
		return new PropertyArrayParser(rawType, parser);
	}
	
	private final PropertyParser createArrayParser(Class<?> clazz) {
		// For int[] the component int resolves to the base int parser; for String[][] the
		// component String[] recurses through the array branch again.
		Class<?> compType = clazz.getComponentType();
		PropertyParser parser = createParser(compType);
		return new PropertyArrayParser(compType, parser);
	}
	
	/**
	 * Lists the primitive array classes one by one; Object[] assignability then matches every
	 * reference array, nested arrays included.
	 */
	private static final boolean isArray(Class<?> clazz) {
		if (clazz == int[].class) return true;
		if (clazz == long[].class) return true;
		if (clazz == short[].class) return true;
		if (clazz == byte[].class) return true;
		if (clazz == float[].class) return true;
		if (clazz == double[].class) return true;
		if (clazz == boolean[].class) return true;
		if (Object[].class.isAssignableFrom(clazz)) return true;
		return false;
	}

	private static final String buildName(String fieldName, Class<?> fieldType) {
		// Only primitive boolean fields get the is-prefix treatment; Boolean fields keep their
		// names.
		if (fieldType != boolean.class) return fieldName;
		if (fieldName.startsWith("is") && !CharHelper.isLow(fieldName.charAt(2))) {//为大写的情况，如isAC。小写的如iseven将不使用
			return fieldName.substring(2);//最常规的boolean为is首字符大写，去掉is字符得到数据名称。
		}
		return fieldName;
	}
	
	private static final Method getMethod(Map<String, Method> methods, String name) {
		// A null or empty name from the field config means no set method is looked up.
		if (StrUtil.isEmpty(name)) return null;
		Method method = methods.get(name);
		if (method != null && method.getParameterCount() != 1) method = null;//参数个数只能为1
		return method;
	}
	
	private static final String buildName(String methodName) {
		return new StringBuilder(32).append(Character.toLowerCase(methodName.charAt(3))).append(methodName, 4, methodName.length()).toString();//得到最简属性名。setValue将得到value
	}
	
	private static final String buildSetMethod(String fieldName) {
		// Upper-cases only the first character, so value gives setValue and AC gives setAC.
		return new StringBuilder(32).append("set").append(Character.toUpperCase(fieldName.charAt(0))).append(fieldName, 1, fieldName.length()).toString();
	}
}
