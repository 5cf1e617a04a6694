/*
 * Read side of the framework: property lookups with or without defaults, the whole Properties set,
 * a plugin looked up by class, and an enumeration of all plugins.
 */
package v.plugin;

import java.util.Enumeration;
import java.util.Properties;

/**
 * 框架上下文
 */
public interface VPFrameworkContext {
	public String getProperty(String key);
	public String getProperty(String key, String defaultValue);
	public <T>T getProperty(String key, Class<T> clazz, T defaultValue);

	public Properties getProperties();
	
	public <T extends VPlugin<?, ?>>T getPlugin(Class<T> pluginClass);
	
	public Enumeration<VPlugin<?, ?>> enumerationPlugin();
}
