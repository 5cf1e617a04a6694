/*
 * Callback the manager calls for ready resources and before destroying itself.
 */
package v.plugin.resource;

public interface VPResourceHandler {
	public Object onResource(VPResourceMgr mgr, VPResourceEntity0 resource);
	
	public void onDestory(VPResourceMgr mgr);
}
