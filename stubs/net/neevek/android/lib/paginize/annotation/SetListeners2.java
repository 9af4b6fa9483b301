package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the paginize page framework (not served): sets the page as listener of a view. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SetListeners2 {
    String viewName();

    Class<?>[] listenerTypes();
}
