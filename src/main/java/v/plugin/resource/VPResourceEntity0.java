/*
 * Adds replacing the held resource, returning the previous one.
 */
package v.plugin.resource;

public interface VPResourceEntity0 extends VPResourceEntity{
	Object setResource(Object object);
	
}
