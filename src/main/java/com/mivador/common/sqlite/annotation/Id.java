/*
 * Field annotation kept at runtime for reflection; its column name defaults to "id" when not
 * given.
 */
package com.mivador.common.sqlite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Id {

	String column() default "id";

}
