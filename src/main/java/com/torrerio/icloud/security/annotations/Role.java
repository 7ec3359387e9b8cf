/*
 * Runtime-visible marker for method parameters, carrying one required string value that reflective
 * code can read.
 */
package com.torrerio.icloud.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Role {
    String value();
}
