/*
 * Read-only view of a registered resource, ordered by priority through Comparable.
 */
package v.plugin.resource;

public interface VPResourceEntity extends Comparable<VPResourceEntity>{
	public String getName();
	public Class<?> getResourceType();
	
	public Object getResource();
	
	public int getPriority();
}
