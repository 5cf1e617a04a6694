/*
 * Declares a plugin's lifecycle callbacks, each allowed to throw any Throwable, typed by its
 * framework context and initializer classes.
 */
package v.plugin;

import v.plugin.resource.VPResourceMgr;

public interface VPlugin <C extends VPFrameworkContext, I extends VPFrameworkInitializer> {
	public void onCreate(C context) throws Throwable;
	public void onInit(I initializer, VPResourceMgr manager) throws Throwable;
	public void onStart() throws Throwable;
	public void onDestory() throws Throwable;
	
	public C getContext();
}
