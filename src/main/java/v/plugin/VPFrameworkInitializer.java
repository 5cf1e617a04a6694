package v.plugin;

/**
 * 框架初始化
 */
public interface VPFrameworkInitializer {

}
