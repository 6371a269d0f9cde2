// Stand-in for the host platform: marks a field that is left out of JSON when null (Gson omits nulls anyway).
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull
{
}
