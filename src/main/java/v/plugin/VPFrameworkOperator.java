/*
 * Mutating side of the framework: registers plugins one by one or by scanning a package, sets
 * single properties and property file locations, and exposes init and start, each returning a
 * boolean. Teardown comes from Destoryable.
 */
package v.plugin;

import java.util.Collection;

import v.Destoryable;

/**
 * 框架操作者
 */
public interface VPFrameworkOperator <P extends VPlugin<?, ?>> extends Destoryable{
	public void addPlugin(P plugin);
	
	public void scanPlugins(String packageName) throws Throwable;
	
	public void setProperty(String name, Object value);
	
	public void addPropertiesLocations(String... locations);
	public void setPropertiesLocations(String... locations);
	public void addPropertiesLocations(Collection<String> locations);
	public void setPropertiesLocations(Collection<String> locations);
	
	public boolean init();
	public boolean start();
}
