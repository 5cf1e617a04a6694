/*
 * Contract for a resource container: look up one or all resources of a type, or one by name. It
 * registers ready objects under a given or derived name with an optional destroy hook, enumerates
 * entries and swaps the handler.
 */
package v.plugin.resource;

import java.util.Enumeration;
import java.util.List;

import v.Destoryable;

public interface VPResourceMgr {
	/**
	 * 获取一个指定类型的资源
	 */
	public <T> T getResource(Class<T> clazz);
	/**
	 * 获取指定类型的所有资源
	 */
	public <T>List<T> getResources(Class<T> clazz);
	/**
	 * 获取命名资源
	 */
	public <T> T getResource(String name);
	
	public void addResource(Object res);
	public void addResource(Object res, Destoryable destory);
	public void addResource(String name, Object res);
	public void addResource(String name, Object res, Destoryable destory);
	
	public Enumeration<VPResourceEntity> enumeration();

	public VPResourceHandler getResourceHandler();
	public VPResourceHandler setResourceHandler(VPResourceHandler activator);
}
