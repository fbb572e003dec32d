package velverix.ui.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the name of an argument in an XML config tag
 * 
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(value=RetentionPolicy.RUNTIME)
public @interface ConfigAttribute {

    /**
     * Returns the name of the attribute
     * @return the name of the attribute
     */
    public abstract String name();

    /**
     * Indicates whether this attribute is required (true) or the default value should be used
     * @return whether this attribute is required (true) or the default value should be used
     * @see #defaultValue()
     */
    public abstract boolean required() default false;

    /**
     * States whether this attribute is an id reference
     * @return whether this attribute is an id reference
     */
    public abstract boolean idref() default false;

    /**
     * Default string representation of the default value of the attribute
     * @return default string representation of the default value of the attribute
     */
    public abstract String defaultValue() default "";

}
