package velverix.ui.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that the specific public <u>constructor</u> (there should be
 * only one) is suitable for instantiating the class from the XML UI config.
 * If several constructors are annotated, only the first one found is used.
 * 
 * 
 */
@Target(ElementType.CONSTRUCTOR)
@Retention(value=RetentionPolicy.RUNTIME)
public @interface ConfigConstructor {

    /**
     * Returns the list of attributes expected by the XML config file
     * 
     * @return the list of attributes expected by the XML config file
     */    
    public ConfigAttribute[] attributes();
    
}
