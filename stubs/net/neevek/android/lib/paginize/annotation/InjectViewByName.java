package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the paginize page framework (not served): the field gets the view with this id
 * name; the page is set as the view's listener of each listener type. Lazy fields are set by
 * lazyInitializeLayout.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectViewByName {
    String value();

    Class<?>[] listenerTypes() default {};

    boolean lazy() default false;
}
