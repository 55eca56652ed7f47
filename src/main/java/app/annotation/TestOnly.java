/*
 * Marks methods and constructors meant only for tests; it is kept in source only, so compiled
 * classes do not carry it.
 */
package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.SOURCE)
@Target(value = {ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface TestOnly
{
}
