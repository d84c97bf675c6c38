// Stand-in for the support library's android.support.annotation.DrawableRes (not served on Maven
// Central): documents that an int is a drawable resource id.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DrawableRes {
}
