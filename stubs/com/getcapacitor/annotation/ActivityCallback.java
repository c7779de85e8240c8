// Stand-in for Capacitor's Android runtime, which cannot be had here: marks a plug-in method that
// receives the result of an activity the plug-in started with startActivityForResult.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {
}
