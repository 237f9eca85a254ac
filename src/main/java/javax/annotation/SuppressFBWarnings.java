package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses warnings of the static code analysis for the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * The names of the suppressed warnings.
     * @return the warning names
     */
    String[] value() default {};

    /**
     * Why the warnings are suppressed.
     * @return the reason
     */
    String justification() default "";
}
