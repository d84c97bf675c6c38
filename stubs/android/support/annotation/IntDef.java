// Stand-in for the support library's android.support.annotation.IntDef (not served on Maven
// Central): marks an int as one of the listed constants, checked at source level only.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface IntDef {
    long[] value() default {};
}
