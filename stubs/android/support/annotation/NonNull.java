// Stand-in for the support library's android.support.annotation.NonNull (not served on Maven
// Central): documents that a value is never null.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
