package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an API as internal: it may change without notice and is not meant for plugins.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi
{
}
