// Small replacement for ActiveAndroid (not served): written from this project's callers.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a Model field to a column. Fields sharing an index group form one index; fields sharing a
 * unique group form one UNIQUE constraint.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    String[] indexGroups() default {};

    String[] uniqueGroups() default {};
}
