// Stand-in for the support library's android.support.annotation.Nullable (not served on Maven
// Central): documents that a value may be null.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
