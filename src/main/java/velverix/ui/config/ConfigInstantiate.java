package velverix.ui.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that the method accepts new instances created from the XML config.
 * A tag with a name from {@link #tagNames()} creates an instance of the class at the same
 * position in {@link #tagClasses()} using its {@link ConfigConstructor} and the instance
 * is then passed to the annotated method.
 * 
 * 
 * @see ConfigCall
 * @see ConfigInstantiateDescriptor
 * 
 * 
 */
@Target(ElementType.METHOD)
@Retention(value=RetentionPolicy.RUNTIME)
public @interface ConfigInstantiate {

    /**
     * Returns the array of tag names, paired with
     *  {@link #tagClasses()}.
     * 
     * @return the array of constructed tags names.
     */
    public String[] tagNames();

    /**
     * Returns the array of classes to be instantiated, paired with
     * {@link #tagNames()}.
     * 
     * @return array of classes for constructed tags.
     */    
    public Class<?>[] tagClasses();

}
