// Stand-in for the host platform: the descriptor of a plug-in, put on its start class.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    String id();

    String version();

    /** semicolon separated, each "id" or "id:version" */
    String dependencies() default "";

    String optionalDependencies() default "";

    /** semicolon separated category ids */
    String group() default "";

    /** class path resource of the icon */
    String icon() default "";

    /** semicolon separated packages other plug-ins may use */
    String packages() default "";

    String[] flags() default {};
}
