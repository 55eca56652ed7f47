/*
 * Marks a parameter, local variable or field as holding a key of the resource bundle it names.
 */
package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps it in the bytecode, but reflection cannot read it at runtime.
 */
@Documented
@Retention(value = RetentionPolicy.CLASS)
@Target(value = {ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.FIELD})
public @interface PropertyKey
{
    // resourceBundle has no default, so every use must name the bundle.
    String resourceBundle();
}
