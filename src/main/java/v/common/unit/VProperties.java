/*
 * Reads and writes an INI-like text format of named sections that hold key=value lines, keeping
 * each section as a PropNode. propsMap maps a section name to the list of nodes with that name in
 * insertion order, so a name may repeat, and getNode returns the first node. load streams lines
 * into createNode and parseLine. write walks all nodes through nodeIterator and lets each node
 * print itself.
 */
package v.common.unit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v.common.helper.StrUtil;

/**
 * 默认属性名称为""，
 * 不用加 [] 括号。
 */
public class VProperties {
	protected static final String DEF_NAME = "";
	
	protected final Map<String, LinkedList<PropNode>> propsMap = new LinkedHashMap<String, LinkedList<PropNode>>();
	
	/**获取默认属性
	 * @return
	 */
	public PropNode getNode() {
		return getNode(DEF_NAME);
	}
	
	/**获取属性
	 * @param name
	 * @return
	 */
	public PropNode getNode(String name){
		// Returns null both when the name is unknown and when its list is empty.
		LinkedList<PropNode> nodeList = propsMap.get(name);
		if(nodeList != null && !nodeList.isEmpty()){
			return nodeList.getFirst();
		}
		return null;
	}
	
	/**
	 * @param name
	 * @return
	 */
	public List<PropNode> getNodes(String name){
		// Returns the live list, so changes to it change this object; returns null when the name
		// is absent.
		return propsMap.get(name);
	}
	
	/**创建属性
	 * @param name
	 * @return
	 */
	public PropNode createNode(String name){
		// Always appends a new node, even when a section with that name already exists.
		LinkedList<PropNode> nodeList = propsMap.get(name);
		if(nodeList == null){
			nodeList = new LinkedList<PropNode>();
			propsMap.put(name, nodeList);
		}
		PropNode propNode = new PropNode(name);
		nodeList.add(propNode);
		return propNode;
	}
	
	/**插入属性
	 * @param node
	 */
	public void addNode(PropNode node){
		LinkedList<PropNode> nodeList = propsMap.get(node.getName());
		if(nodeList == null){
			nodeList = new LinkedList<PropNode>();
			propsMap.put(node.getName(), nodeList);
			nodeList.add(node);
		}else if(!nodeList.contains(node)){
			nodeList.add(node);
		}
	}
	
	/**移除属性
	 * @param node
	 */
	public void removeNode(PropNode node){
		String name = node.getName();
		List<PropNode> nodeList = propsMap.get(name);
		if(nodeList == null){
			return;
		}else{
			nodeList.remove(node);
			// An emptied list is dropped, so getNodes then returns null rather than an empty list.
			if(nodeList.isEmpty()){
				propsMap.remove(name);
			}
		}
	}
	
	/**移除一个key对应的所有属性
	 * @param name
	 */
	public List<PropNode> removeNodes(String name){
		List<PropNode> nodeList = propsMap.remove(name);
		if(nodeList == null || nodeList.isEmpty()){
			return null;
		}
		return nodeList;
	}
	
	/**
	 * 遍历属性
	 */
	public Iterator<PropNode> nodeIterator(){
		// Flattens every per-name list into one sequence, in map order.
		final Iterator<LinkedList<PropNode>> listIt = propsMap.values().iterator();
		return new Iterator<PropNode>() {
			LinkedList<PropNode> list;
			Iterator<PropNode>  nodeIt = null;
			@Override
			public void remove() {
				// Removes the last returned node; when the current list becomes empty,
				// listIt.remove deletes the map entry that listIt last returned.
				nodeIt.remove();
				if(list.isEmpty()){
					listIt.remove();
				}
			}
			@Override
			public boolean hasNext() {
				// Skips null and empty lists. nodeIt is set only here, so hasNext must be called
				// before the first next.
				if(nodeIt != null && nodeIt.hasNext()){
					return true;
				}else{
					while(listIt.hasNext()){
						list = listIt.next();
						if(list == null){
							continue;
						}
						nodeIt = list.iterator();
						if(nodeIt.hasNext()){
							return true;
						}
					}
					return false;
				}
			}

			@Override
			public PropNode next() {
				return nodeIt.next();
			}
		};
	}
	

	/**加载property properties内容
	 * @param content
	 * @throws IOException 
	 */
	public void load(String content) throws IOException {
		load(new StringReader(content));
	}
	
	/**加载properties文件
	 * @param filePath 文件路径
	 * @param charsetName
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void load(String filePath,String charsetName) throws IOException {
		try (FileInputStream input = new FileInputStream(filePath)) {
			load(input, charsetName);
		}
	}
	
	/**加载properties文件
	 * @param file properties文件
	 * @param charsetName
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void load(File file,String charsetName) throws IOException {
		try (FileInputStream input = new FileInputStream(file)) {
			load(input, charsetName);
		}
	}
	
	/**加载properties文件
	 * @param input
	 * @param charsetName
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void load(InputStream input,String charsetName) throws IOException {
		load(new InputStreamReader(input, charsetName));
	}
	
	/**加载字符流
	 * @param reader
	 */
	public void load(Reader reader) throws IOException{
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		PropNode node = null;
		// Example: the lines 'a=1', '[db]', 'url=x' give a node named DEF_NAME holding a=1, then a
		// db node holding url=x. Each load creates new nodes instead of merging into existing
		// sections.
		while((line = br.readLine()) != null){
			line = line.trim();
			if(line.isEmpty() || line.charAt(0) == '#'){
				continue;
			}
			if(line.charAt(0) == '['){
				int length = line.length();
				// A line that starts with '[' but does not end with ']' aborts loading with a
				// RuntimeException, and nodes already created stay in propsMap. '[]' yields the
				// default name, which matches how write prints that node.
				if(line.charAt(length-1) != ']'){
					throw new RuntimeException("bad format.");
				}
				line = line.substring(1, length-1).trim();
				node = createNode(line);
				continue;
			}
			
			// The default node is created lazily, so a file that starts with a header has no
			// default node.
			if(node == null){
				node = createNode(DEF_NAME);
			}
			parseLine(node, line);
		}
		reader.close();
	}
	
	/**输出文件，[abc] a=b 格式
	 * @param stream
	 * @param charsetName
	 * @throws IOException
	 */
	public void write(OutputStream stream,String charsetName) throws IOException{
		// Nodes are written in map order: names in the order they were first created, with nodes
		// of the same name grouped together.
		Iterator<PropNode> it = nodeIterator();
		while(it.hasNext()){
			it.next().write(stream, charsetName);
		}
		stream.flush();
	}
	
	//-----------------------------------static method --------------------------------------
	
	/**创建property properties
	 * @param name
	 * @param content
	 * @return
	 */
	public static final PropNode createNode(String name,String content){
		return createNode(name, content,'\n');
	}
	
	/**创建property properties
	 * @param name
	 * @param content
	 * @param split
	 * @return
	 */
	public static final PropNode createNode(String name,String content,char split){
		PropNode node = new PropNode(name);
		// Header lines are skipped, so every key in content lands in this one node; the node is
		// not added to any VProperties instance.
		String lines[] = StrUtil.spilt(content, split);
		for(String line:lines){
			line = line.trim();
			if(line.isEmpty() || line.charAt(0) == '#' || line.charAt(0)=='['){
				continue;
			}
			parseLine(node, line);
		}
		return node;
	}
	
	private final static void parseLine(PropNode node,String line){
		// Splits at the first '=', so 'url=a=b' gives key url and value 'a=b'; a line without '='
		// becomes a key with value DEF_NAME. A repeated key in the same node overwrites the
		// earlier value.
		int index = line.indexOf('=');
		if(index == -1){
			node.put(line, DEF_NAME);
		}else{
			String key = line.substring(0, index).trim();
			String value = line.substring(index+1).trim();
			node.put(key, value);
		}
	}
	
	public static final class PropNode{
		protected final String name;
		protected final Map<String, String> props;
		
		protected PropNode(String name) {
			this.name = name;
			props = new LinkedHashMap<String, String>();
		}
		
		public boolean containsKey(Object key) {
			return props.containsKey(key);
		}
		
		public final String getName(){
			return name;
		}
		
		public int size() {
			return props.size();
		}
		
		public Set<String> keySet(){
			return props.keySet();
		}
		
		public boolean isEmpty() {
			return props.isEmpty();
		}
		
		public Set<Map.Entry<String, String>> entrySet() {
			return props.entrySet();
		}
		
		public PropNode put(String key, Object value) {
			// Non-null values are stored as their toString text. A null is kept, and write then
			// prints it as 'key=', which reads back as an empty value.
			if(value == null){
				props.put(key, null);
			}else{
				props.put(key, value.toString());
			}
			return this;
		}
		
		public PropNode put(String key, String value) {
			props.put(key, value);
			return this;
		}
		
		public String get(String key){
			return props.get(key);
		}
		
		public String get(String key,String defValue){
			String value = props.get(key);
			return value == null?defValue : value;
		}
		
		public boolean getBoolean(String key,boolean defValue){
			String value = props.get(key);
			if(value == null){
				return defValue;
			}
			try {
				// parseBoolean never throws: any text other than 'true', in any case, returns
				// false, not defValue.
				return Boolean.parseBoolean(value);
			} catch (Exception e) {
				return defValue;
			}
		}
		
		public int getInt(String key,int defValue){
			String value = props.get(key);
			if(value == null){
				return defValue;
			}
			try {
				// Values are already trimmed by parseLine, but text such as '12a' or an
				// out-of-range number falls back to defValue.
				return Integer.parseInt(value);
			} catch (Exception e) {
				return defValue;
			}
		}
		
		public long getLong(String key,long defValue){
			String value = props.get(key);
			if(value == null){
				return defValue;
			}
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				return defValue;
			}
		}
		
		public double getDouble(String key,double defValue){
			String value = props.get(key);
			if(value == null){
				return defValue;
			}
			try {
				return Double.parseDouble(value);
			} catch (Exception e) {
				return defValue;
			}
		}
		
		public void write(OutputStream stream,String charsetName) throws IOException{
			// Lines end with CR LF whatever the platform; the stream is flushed but not closed.
			stream.write(("["+name+"]\r\n").getBytes(charsetName));
			for(Map.Entry<String, String> entry:props.entrySet()){
				String key = entry.getKey();
				String value = entry.getValue();
				if(value == null){
					stream.write((key+"=\r\n").getBytes(charsetName));
				}else{
					stream.write((key+"="+value+"\r\n").getBytes(charsetName));
				}
			}
			stream.flush();
		}

		@Override
		public String toString() {
			return toString('\n');
		}
		
		public String toString(char lineBreak) {
			// The capacity is only a starting guess of 16 characters per entry, and the builder
			// grows as needed.
			StringBuilder builder = new StringBuilder(props.size()*16);
			builder.append('[').append(name).append(']').append(lineBreak);
			for(Map.Entry<String, String> entry:props.entrySet()){
				String key = entry.getKey();
				String value = entry.getValue();
				builder.append(key).append('=');
				if(value != null){
					builder.append(value);
				}
				builder.append(lineBreak);
			}
			return builder.toString();
		}
	}
}
