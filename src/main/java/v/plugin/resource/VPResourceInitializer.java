/*
 * Lets a resource initialize itself with access to the resource manager.
 */
package v.plugin.resource;

public interface VPResourceInitializer {
	public void init(VPResourceMgr resourceMgr);
}
