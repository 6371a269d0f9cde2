// Stand-in for the platform's SpotBugs suppression annotation; it has no effect here.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    String[] value() default {};

    String justification() default "";
}
