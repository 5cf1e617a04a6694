/*
 * Holds the parts of a URI as separate fields and can parse them from one string or build one from
 * them. Parsing takes three passes over the string, each returning the index where the next part
 * begins: scheme, then user, password, host and port, then path and query. Each setter adjusts len
 * by the length of the text it adds or removes, and toString uses len as the builder's starting
 * capacity. toString joins only the parts that are non-null, or for the port those above -1.
 */
package v.common.unit;

import v.common.helper.NumberHelper;
import v.common.helper.StrUtil;

/**
 * <p> 名称：VURI </p>
 * <p> 描述：统一资源标识定位器
 * </p>*/
public class VURI {
	protected String scheme;// 协议
	protected String username;// 用户名
	protected String password;// 密码
	protected String host;// 主机地址
	/**
	 * -1 means no port, and toString then omits it.
	 */
	protected int port = -1;// 端口（0-65535无符号
	protected String path;// 路径
	protected String query;// 参数（ [...&]key=value[&...]
	/**
	 * Starts at 4 and is adjusted only by the setters; the parser writes username and host
	 * directly.
	 */
	protected int len = 4;// 预估的字符串长度
	
	public VURI(){}
	
	/**一步构造函数(Base-Url-String)
	 * <p> baseUrl [scheme://][username[:passwd]@]host[:port]/path[?key=value[&...]]
	 * </p>*/
	public VURI(String baseUrl){
		init(baseUrl);
	}
	
	private final void init(String url){
		int start = explainScheme(url);
		start = explainHostInfo(url, start);
		explainPathInfo(url, start);
	}
	
	// scheme
	private final int explainScheme(String url){
		final int idx = url.indexOf("://");
		if (idx == -1) {
			return 0;
		} else {
			setScheme(url.substring(0, idx));
			return idx + 3;// "://"
		}
	}
	
	// username pswd host port
	private final int explainHostInfo(String url, int start){
		int pathIdx = url.indexOf('/', start);
		if (pathIdx == -1) {
			// With no scheme and no '/', no host is taken; returning 0 sends the whole string to
			// path and query.
			if (start == 0) {
				return 0;
			}
			pathIdx = url.indexOf('?', start);// 无path
			if (pathIdx == -1) {
				pathIdx = url.length();
			}
		}
		// The '@' is looked for only before pathIdx, so an '@' inside the path or query is not
		// read as user info.
		int aIdx = StrUtil.indexOf(url, '@', start, pathIdx);
		if (aIdx == -1) {// 无 @
			aIdx = start;
		} else {// 有 username:password@ or username@
			int cIdx = StrUtil.indexOf(url, ':', start, aIdx);
			if (cIdx != -1) {
				setPassword(url.substring(cIdx + 1, aIdx));
			} else {
				cIdx = aIdx;
			}
			this.username = url.substring(start, cIdx);
			aIdx++;// '@'
		}
		// port
		int cIdx = StrUtil.indexOf(url, ':', aIdx, pathIdx);
		if (cIdx == -1) {// 无port
			cIdx = pathIdx;
		} else {// 有port
			// In the example the next ':' is at 12, so the port comes from the digits between 13
			// and 15 ("80"), and the host is "h".
			this.port = NumberHelper._fastParseInt(url, cIdx + 1, pathIdx, 10);
		}
		// host
		this.host = url.substring(aIdx, cIdx);
		// pathIdx becomes the start for explainPathInfo, so the path keeps its leading '/'.
		return pathIdx;
	}
	
	// path query
	private void explainPathInfo(String url, int start){
		int idx = url.indexOf('?', start);
		if (idx == -1) {
			this.path = url.substring(start);
		} else {// 有参数
			this.path = url.substring(start, idx);
			idx++;// '?'
			// Everything after the first '?' is kept as one raw string; it is not split into
			// pairs.
			this.query = url.substring(idx);
		}
	}
	
	// [GET][SET]
	public String getScheme() {
		return scheme;
	}
	public VURI setScheme(String scheme) {
		if (this.scheme != null) {
			len -= this.scheme.length();
			len -= 3;
		}
		this.scheme = scheme;
		if (scheme != null) {
			len += scheme.length();
			len += 3;// "://"
		}
		return this;
	}
	public String getUsername() {
		return username;
	}
	public VURI setUsername(String username) {
		if (this.username != null) {
			len -= this.username.length();
		}
		this.username = username;
		if (username != null) {
			len += username.length();
		}
		return this;
	}
	public String getPassword() {
		return password;
	}
	public VURI setPassword(String password) {
		if (this.password != null) {
			len -= this.password.length();
			len--;// ':'
		}
		this.password = password;
		if (password != null) {
			len += password.length();
			len++;// ':'
		}
		return this;
	}
	public String getHost() {
		return host;
	}
	public VURI setHost(String host) {
		if (this.host != null) {
			len -= this.host.length();
		}
		this.host = host;
		if (host != null) {
			len += host.length();
		}
		return this;
	}
	public int getPort() {
		return port;
	}
	public VURI setPort(int port) {
		if (this.port > -1) {
			// Six counts the ':' plus up to five digits for 0 to 65535.
			len -= 6;// ':'和端口数字的预估长度
		}
		this.port = port;
		if (this.port > -1) {
			len += 6;
		}
		return this;
	}
	public String getPath() {
		return path;
	}
	public VURI setPath(String path) {
		if (this.path != null) {
			len -= this.path.length();
		}
		this.path = path;
		if (path != null) {
			len += path.length();
		}
		return this;
	}
	public String getQuery() {
		return query;
	}
	public VURI setQuery(String query) {
		if (this.query != null) {
			len -= this.query.length();
			len--;// '?'
		}
		this.query = query;
		if (query != null) {
			len += query.length();
			len++;// '?'
		}
		return this;
	}
	
	// toStr
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(len);
		toString0(sb);
		return sb.toString();
	}
	
	public void toString(StringBuilder sb){
		// Reserves room for this URI on top of the builder's current contents before appending.
		sb.ensureCapacity(sb.length() + len);
		toString0(sb);
	}
	
	private void toString0(StringBuilder sb){
		if (this.scheme != null) {
			sb.append(this.scheme).append("://");
		}
		if (this.username != null) {
			sb.append(this.username);
			if (this.password != null) {
				sb.append(':').append(this.password);
			}
			sb.append('@');
		}
		if (this.host != null) {
			sb.append(this.host);
		}
		if (this.port > -1) {
			sb.append(':').append(this.port);
		}
		if (this.path != null) {
			sb.append(this.path);
		}
		if (this.query != null) {
			sb.append('?').append(this.query);
		}
	}
}
