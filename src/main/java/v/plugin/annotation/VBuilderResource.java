/*
 * Marks a field that receives the object built by the given ObjBuilder class.
 * HatchFactoryResourceMgr also registers that builder as a cell using the name, properties package
 * and priority. The default priority, Integer.MAX_VALUE, sorts last.
 */
package v.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import v.ObjBuilder;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VBuilderResource {
	Class<? extends ObjBuilder> value();
	String name()default "";
	String propertisPackage()default "";
	int priority()default Integer.MAX_VALUE;
}
