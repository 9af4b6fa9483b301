/*
 * Runtime annotation on a type that names the module as the host part of bridge URLs.
 */
package sh.lilith.lilithchat.support.jsbridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The module's name in bridge URLs: wh://NAME/method?params. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleName {
    String value();
}
