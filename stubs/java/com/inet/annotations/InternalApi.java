// Stand-in for the host platform: marks classes and members as internal API (no effect).
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface InternalApi
{
}
