package velverix.ui.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that the specific <u>method</u>
 * can be called from the XML UI config using the tag
 * named {@link #tagName()}.
 * 
 * There must exist only one callable for every unique tag name for
 * this particular class, including its superclasses.
 * 
 * The return value of the called method is ignored.
 * 
 * 
 */
@Target(ElementType.METHOD)
@Retention(value=RetentionPolicy.RUNTIME)
public @interface ConfigCall {
    
    /**
     * Returns the name of the tag to be used in the XML config
     * @return the name of the tag to be used in the XML config
     */
    public abstract String tagName();

    /**
     * Returns the list of attributes expected by the XML config file
     * 
     * @return the list of attributes expected by the XML config file
     */
    public abstract ConfigAttribute[] attributes();

}
