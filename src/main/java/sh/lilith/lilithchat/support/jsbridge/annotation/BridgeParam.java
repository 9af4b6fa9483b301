package sh.lilith.lilithchat.support.jsbridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The URL query parameter a method parameter is read from, and its text when absent. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BridgeParam {
    String NONE = "\u0000";

    String value();

    String defaultRaw() default NONE;
}
