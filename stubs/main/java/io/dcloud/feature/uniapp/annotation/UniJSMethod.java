// Stand-in for the uni-app runtime's module API, which no registry serves: marks a module method a page may call.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** true: called on the main thread, answered through callbacks; false: called synchronously. */
    boolean uiThread() default true;
}
