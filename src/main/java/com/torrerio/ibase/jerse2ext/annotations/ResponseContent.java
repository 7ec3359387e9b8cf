/*
 * Method annotation naming a class whose new instance becomes the JSON body of a successful
 * response that has no body.
 */
package com.torrerio.ibase.jerse2ext.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseContent {
    Class<?> value();
}
