/*
 * Method annotation holding a permission template; when literal is true, the value is used as
 * written and no ${...} part is evaluated.
 */
package com.torrerio.ibase.shiroext.reflection.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionExpression {
    String value();

    boolean literal() default false;
}
