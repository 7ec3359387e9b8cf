/*
 * Parameter annotation naming the SpEL variable, such as #id, under which
 * MethodPermissionExpression binds that argument.
 */
package com.torrerio.ibase.shiroext.reflection.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {
    String value();
}
