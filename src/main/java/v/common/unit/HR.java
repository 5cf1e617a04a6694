package v.common.unit;

/**
 * 请求返回模型(Handler.run( res(HR) ))
 * 
 * @param <T> obj类型模板
 */
public class HR<T> {
	
	/** 返回码 */
	public int			status		= 0;
	/** 返回消息 或 其他消息 */
	public String 		msg;
	/** 返回数据(任意类型) */
	public T			obj			= null;
	/** 异常捕获 */
	public Exception	e			= null;
	
	public HR() {}
	
	/**
	 * HR(int status)
	 * 
	 * @param status
	 */
	public HR(int status) {
		this.status = status;
	}
	
	/**
	 * HR(T obj)
	 * 
	 * @param obj
	 */
	public HR(T obj) {
		this.obj = obj;
	}
	
	/**
	 * HR(int status, T obj)
	 * 
	 * @param obj
	 */
	public HR(int status, T obj) {
		this.status = status;
		this.obj = obj;
	}
	
	/**
	 * 设置HR状态码
	 * 
	 * @param stat 状态码
	 * @return 当前HR对象
	 */
	public final HR<T> setStatus(int stat) {
		this.status = stat;
		return this;
	}
	
	/**
	 * 设置HR消息
	 * 
	 * @param msg 消息内容
	 * @return 当前HR对象
	 */
	public final HR<T> setMsg(String msg) {
		this.msg = msg;
		return this;
	}
	
	/**
	 * 设置HR数据对象
	 * 
	 * @param obj 数据对象
	 * @return 当前HR对象
	 */
	public final HR<T> setObj(T obj) {
		this.obj = obj;
		return this;
	}
	
	/**
	 * 设置HR异常对象
	 * 注: 不影响msg, status
	 * 
	 * @param e 异常对象
	 * @return 当前HR对象
	 */
	public final HR<T> setE(Exception e) {
		this.e = e;
		return this;
	}
	
	/**
	 * 设置hr对象
	 * 
	 * @param status [hr]返回码状态
	 * @param obj
	 * @param msg
	 * @return 当前HR对象
	 */
	public HR<T> setHr(int status, T obj, String msg) {
		this.status = status;
		this.msg = msg;
		this.obj = obj;
		return this;
	}
	
	/**
	 * 快速设置HR异常对象
	 * 
	 * @param status  [hr]异常状态码
	 * @param msg
	 * @param e
	 * @return 当前HR对象
	 */
	public HR<T> setFailure(int status, String msg, Exception e) {
		this.status = status;
		this.msg = msg;
		this.e = e;
		return this;
	}
	
	/**
	 * 快速设置HR对象
	 * 
	 * @param status [hr]返回码状态 {@link #status}
	 * @param msg    [hr]返回的消息字符串 {@link #msg}
	 * @param obj    [hr]返回对象 {@link #obj}
	 * @param e      [hr]异常 {@link #e}
	 * @return 当前HR对象
	 */
	public HR<T> set(int status, String msg, T obj, Exception e) {
		this.status = status;
		this.msg = msg;
		this.obj = obj;
		this.e = e;
		return this;
	}
}
