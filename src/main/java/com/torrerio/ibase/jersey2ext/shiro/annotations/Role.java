/*
 * Marks a parameter or method to receive role checks. RoleFactoryProvider requires exactly one of
 * value or values to be set.
 */
package com.torrerio.ibase.jersey2ext.shiro.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Role {
    String value() default "";
    String[] values() default {};
}
