/*
 * Static reflection and classpath helpers. They read classpath resources into bytes or strings,
 * find the no-argument @PostConstruct or @PreDestroy method, and collect fields and methods up the
 * superclass chain, stopping before Object. They also list class names or resources whose path
 * matches a star pattern. scanClasses and scanResources both parse a classpath: or classpath*:
 * prefix and build a pattern, then pass it with a result-collecting handler to scan. scan gathers
 * the context class loader's root folder, plus every java.class.path entry in the starred form,
 * and walks folders with scanFolder and jars with scanJar, calling the handler for each matching
 * path.
 */
package v.server.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import v.common.helper.FileUtil;
import v.common.helper.IOHelper;
import v.common.io.BytesOutputStream;

public final class ClassHelper{
	/**
	 * 创建对象
	 */
	public final static<T> T newObj(Class<T>clazz){
		try{
			// Class.newInstance needs an accessible no-argument constructor; any failure, checked
			// or not, is rethrown wrapped in a RuntimeException.
			return clazz.newInstance();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 获得父类type
	 * @param clazz
	 * @return
	 */
	public final static Type getSuperClassType(Class<?>clazz){
		return clazz.getGenericSuperclass();
	}
	
	/**
	 * 获得Field的type
	 * @param field
	 * @return
	 */
	public final static Type getFieldType(Field field){
		return field.getGenericType();
	}
	
	/**
	 * 获得方法某个参数的type
	 * @param method
	 * @param index
	 * @return
	 */
	public final static Type getMethodParamType(Method method,int index){
		Type[]params=method.getGenericParameterTypes();
		// An index at or past the parameter count yields null instead of throwing.
		if(params!=null&&index<params.length)return params[index];
		return null;
	}
	
	/**
	 * 获得方法返回值
	 * @param method
	 * @return
	 */
	public final static Type getMethodResultType(Method method){
		return method.getGenericReturnType();
	}
	
	/**
	 * 加载classpath下的资源, 以/开头
	 */
	public final static byte[]readFile(Class<?>clazz,String file)throws IOException{
		// With no class the context class loader is used, which resolves names from the classpath
		// root; Class.getResourceAsStream treats a name without a leading slash as relative to the
		// class's package.
		if(clazz==null)return readFile(file);
		BytesOutputStream out=new BytesOutputStream(1024);
		IOHelper.rwWithClose(clazz.getResourceAsStream(file),out);
		return out.toByteArray();
	}
	
	/**
	 * 加载classpath下的资源
	 */
	public final static byte[]readFile(String file)throws IOException{
		BytesOutputStream out=new BytesOutputStream(1024);
		IOHelper.rwWithClose(Thread.currentThread().getContextClassLoader().getResourceAsStream(file),out);
		return out.toByteArray();
	}
	
	/**
	 * 加载classpath下的资源, 以/开头
	 * 并用指定编码转换String
	 */
	public final static String readFileAsStr(Class<?>clazz,String file,String cs)throws IOException{
		byte[]bs=readFile(clazz,file);
		// A null charset name falls back to the platform default charset.
		return cs==null?new String(bs):new String(bs,cs);
	}
	
	/**
	 * 加载classpath下的资源
	 * 并用指定编码转换String
	 */
	public final static String readFileAsStr(String file,String cs)throws IOException{
		byte[]bs=readFile(file);
		return cs==null?new String(bs):new String(bs,cs);
	}
	
	/**
	 * 获得初始化方法(@PostConstruct), 包括父类的
	 */
	public final static Method getInitMethod(Class<?>clazz){
		for(Method m:clazz.getDeclaredMethods()){
			// The first match in getDeclaredMethods order wins; reflection does not fix that
			// order, so a class with two such methods has no defined choice. A subclass is
			// searched before its superclasses.
			if(m.getParameterCount()==0&&m.getAnnotation(PostConstruct.class)!=null){
				m.setAccessible(true);
				return m;
			}
		}
		// Recursion stops before Object, so null means no class in the chain declares a qualifying
		// method.
		if(clazz.getSuperclass()!=null&&clazz.getSuperclass()!=Object.class)return getInitMethod(clazz.getSuperclass());
		return null;
	}
	
	/**
	 * 获得所有Field
	 */
	public final static Map<String,Field>getAllFields(Class<?>clazz){
		Map<String,Field>map=new LinkedHashMap<>();
		getAllFields(clazz,map);
		return map;
	}
	/**
	 * 获得所有Field
	 * 包括父类的
	 */
	private final static void getAllFields(Class<?>clazz,Map<String,Field>map){
		// Superclass fields go in first, so a subclass field with the same name replaces the value
		// but keeps the superclass entry's position in the LinkedHashMap.
		if(clazz.getSuperclass()!=null&&clazz.getSuperclass()!=Object.class)getAllFields(clazz.getSuperclass(),map);
		for(Field f:clazz.getDeclaredFields())map.put(f.getName(),f);
	}
	
	/**
	 * 获得所有Method
	 */
	public final static Map<String,Method>getAllMethods(Class<?>clazz){
		Map<String,Method>map=new LinkedHashMap<>();
		getAllMethods(clazz,map);
		return map;
	}
	/**
	 * 获得所有Method
	 * 包括父类的
	 */
	private final static void getAllMethods(Class<?>clazz,Map<String,Method>map){
		if(clazz.getSuperclass()!=null&&clazz.getSuperclass()!=Object.class)getAllMethods(clazz.getSuperclass(),map);
		// Keyed by name only, so overloads collapse to one entry and a subclass method replaces
		// any same-named superclass method.
		for(Method m:clazz.getDeclaredMethods())map.put(m.getName(),m);
	}
	
	/**
	 * 获得析构方法
	 * @param clazz
	 * @return
	 */
	public final static Method getDestoryMethod(Class<?>clazz){
		for(Method m:clazz.getDeclaredMethods()){
			if(m.getParameterCount()==0&&m.getAnnotation(PreDestroy.class)!=null){
				m.setAccessible(true);
				return m;
			}
		}
		if(clazz.getSuperclass()!=null&&clazz.getSuperclass()!=Object.class)return getDestoryMethod(clazz.getSuperclass());
		return null;
	}
	
	/**
	 * 获取可以匹配location的class
	 * 
	 * @see classpath:package.some*.name* | classpath*:package.some*.name*
	 * @param location * 的方式, 如 aaa.bbb.*.ccc*
	 */
	public final static List<String>scanClasses(String location)throws IOException{
		boolean all=true;
		// No prefix behaves like classpath*:, searching every class-path entry; classpath: limits
		// the search to the class loader's root folder.
		if(location.startsWith("classpath*:"))location=location.substring(11);
		else if(location.startsWith("classpath:")){
			all=false;
			location=location.substring(10);
		}
		String s=location.replace('.','/');
		if(s.charAt(s.length()-1)=='*')s+=".class";
		else s+="*.class";
		ClassScanHandler csh=new ClassScanHandler();
		scan(s,all,csh);
		return csh.clazzes;
	}
	
	/**
	 * 获取文件InputStream,可获取jar包里的文件
	 * 
	 * @see classpath:apath/to/**\/*.ftl | classpath*:apath/to/some*.xml
	 */
	public final static List<ClassResource>scanResources(String location)throws IOException{
		// Unlike scanClasses, a location without either prefix returns an empty list without
		// scanning.
		boolean all=false;
		String path;
		if(location.startsWith("classpath*:")){
			all=true;
			path=location.substring(11);
		}else if(location.startsWith("classpath:")){
			path=location.substring(10);
		}else return new LinkedList<>();
		ResourceScanHandler rsh=new ResourceScanHandler();
		scan(path,all,rsh);
		return rsh.resources;
	}
	
	/**
	 * 获得路径下的所有文件
	 */
	private final static void scan(String location,boolean all,ClassHandler handler)throws IOException{
		//去除第一个/
		if(location.length()>0&&location.charAt(0)=='/')location=location.substring(1);
		// A pattern that is empty after the slash is stripped finds nothing.
		if(location.isEmpty())return;
		// The regex is applied with matches(), so it must cover the whole relative path, not just
		// a part of it.
		Pattern pattern=Pattern.compile(FileUtil.starStrToRegex(location));
		List<File>dirs=new LinkedList<>();
		//classpath所在文件夹
		File classDir=null;
		// getResource("") can return null, for example when classes come from a jar; then only
		// class-path entries are scanned, and only when all is set.
		URL url=Thread.currentThread().getContextClassLoader().getResource("");
		if(url!=null){
			// Going through URI decodes escapes such as %20 so the File points at the real folder.
			classDir=new File(URI.create(url.toString()).getSchemeSpecificPart());//解码路径中的%20等
			dirs.add(classDir);
		}
		if(all){
			for(String s:System.getProperty("java.class.path").split(System.getProperty("path.separator"))){
				File f=new File(s);
				//防止重复检索classpath所在文件夹
				if(f.exists()&&!f.equals(classDir))dirs.add(f);
			}
		}
		// Jar files are opened only in the all mode; otherwise only folders are walked.
		for(File f:dirs){
			if(f.isDirectory()){
				scanFolder("",f, pattern,handler);
			}else if(f.isFile()&&all){
				scanJar(f,pattern,handler);
			}
		}
	}
	
	/**
	 * 扫描文件夹
	 * @param rp 文件的相对路径
	 * @param file 文件夹
	 */
	private final static void scanFolder(String rp,File file,Pattern pattern,ClassHandler handler)throws IOException{
		// listFiles returns null on an I/O error, which is skipped like an empty folder.
		File[]files=file.listFiles();
		if(files==null)return;
		for(File f:files){
			// Paths are built with '/' on every OS so they match the same pattern as jar entry
			// names.
			String p=rp+f.getName();
			if(f.isDirectory())scanFolder(p+'/',f,pattern, handler);
			else if(pattern.matcher(p).matches())handler.handleFile(p, f);
		}
	}
	
	/**
	 * 扫描jar
	 * @param file jar文件
	 */
	private final static void scanJar(File file,Pattern pattern,ClassHandler handler)throws IOException{
		// The jar stream is closed when the loop ends, so a handler must read an entry's bytes
		// during its own call.
		try(JarInputStream jis=new JarInputStream(new FileInputStream(file))){
			JarEntry e;
			String name;
			while((e=jis.getNextJarEntry())!=null){
				if(!e.isDirectory()){
					name=e.getName();
					// During this call jis is positioned at the data of entry e.
					if(pattern.matcher(name).matches())handler.handleJarFile(file, name, jis, e);
				}
			}
		}
	}
	
	/**
	 * Value holder for one found resource; the stream it carries is opened by the scan and left
	 * open for the caller.
	 */
	public final static class ClassResource{
		/**
		 * 文件路径
		 */
		protected final String filePath;
		/**
		 * 文件名
		 */
		protected final String fileName;
		/**
		 * 文件InputStream
		 */
		protected final InputStream in;
		
		public ClassResource(String filePath, String fileName, InputStream in){
			this.filePath=filePath;
			this. fileName=fileName;
			this.in=in;
		}
		
		public String getFilePath(){
			return filePath;
		}
		
		public String getFileName(){
			return fileName;
		}
		
		public InputStream getIn(){
			return in;
		}
		
		@Override
		public String toString(){
			return fileName;
		}
	}
	
	/**
	 * Callback that scan invokes once for each matching folder file or jar entry.
	 */
	private static interface ClassHandler{
		/**
		 * 处理文件
		 * @param rp 相对classpath的路径
		 * @param file 文件
		 */
		void handleFile(String rp,File file)throws IOException;
		/**
		 * 处理jar文件
		 * @param jar jar文件
		 * @param name jar文件里的文件path
		 * @param jis jar文件流
		 */
		void handleJarFile(File jar,String name,JarInputStream jis,JarEntry e)throws IOException;
	}
	
	private final static class ClassScanHandler implements ClassHandler{
		protected final List<String>clazzes=new LinkedList<>();
		
		@Override
		public void handleFile(String rp, File file){
			// Dropping the 6-character ".class" suffix and turning slashes into dots maps
			// "a/b/Foo.class" to "a.b.Foo"; nested classes keep their '$'.
			clazzes.add(rp.substring(0, rp.length()-6).replace('/', '.'));
		}

		@Override
		public void handleJarFile(File jar, String name, JarInputStream jis, JarEntry e){
			clazzes.add(name.substring(0, name.length()-6).replace('/', '.'));
		}
	}
	
	private final static class ResourceScanHandler implements ClassHandler{
		protected final List<ClassResource>resources=new LinkedList<>();
		
		@Override
		public void handleFile(String rp, File file)throws IOException{
			// A new FileInputStream is opened for each match and is not closed here.
			resources.add(new ClassResource(file.getPath(), file.getName(), new FileInputStream(file)));
		}

		@Override
		public void handleJarFile(File jar, String name, JarInputStream jis, JarEntry e)throws IOException{
			// getSize returns -1 when the size is unknown, so the buffer then starts at 1024
			// bytes; the entry is copied because the jar stream closes after the scan.
			int len=(int)e.getSize();
			BytesOutputStream out=new BytesOutputStream(len>0?len:1024);
			IOHelper.rw(jis,out);
			// The path takes the form "jarPath!entryName".
			String fp=jar.getPath()+'!'+name;
			// The file name is the part after the last '/', or the whole entry name if it has
			// none.
			int index=name.lastIndexOf('/');
			resources.add(new ClassResource(fp,index==-1?name:name.substring(index+1),out.toInput()));
		}
	}
}
