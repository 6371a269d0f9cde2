// Stand-in for the host platform: marks classes as JSON data objects (Gson maps all fields anyway).
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData
{
}
