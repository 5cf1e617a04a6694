/*
 * Joins the object, context and operator sides of a plugin framework into one type.
 */
package v.plugin;

import v.VObject;

public interface VPFramework <P extends VPlugin<?, ?>> extends
	VObject,
	VPFrameworkContext, 
	VPFrameworkOperator<P>{

}
