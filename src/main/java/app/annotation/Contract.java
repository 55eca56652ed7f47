package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 是否纯方法注解
 * Annotation to type methods
 * to mark them as pure.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Contract {

    /**
     *
     * @return {@code true} if the method is pure.
     * {@code false} otherwise
     */
    boolean pure() default false;

    /**
     *
     * @return the description of pure method
     */
    String value() default "";

}
