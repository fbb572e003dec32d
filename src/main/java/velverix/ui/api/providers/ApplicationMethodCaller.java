package velverix.ui.api.providers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import velverix.ui.api.AttributeStorage;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Application special method caller.
 * 
 * This method has to be called when there is any need from use point-of-view
 * of some particular method that has to be called in an object for which
 * the relevant provider has been specified. 
 * Configuration can then look like this:
 * <code>
 * &lt;special class="velverix.ui.api.providers.ApplicationMethodCaller" phase="WAIT" method="processResponse" contextInstance="responseProvider" /&gt;
 * </code>
 * 
 */
public class ApplicationMethodCaller {
    //****************** Attributes ******************//
    
    /** Name of the instance to call the method from */
    private final String instanceName;
    
    /** Method to call */
    private final Method method;
    
    
    //****************** Constructors ******************//
    
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "contextInstance", idref = true, required = true),
        @ConfigAttribute(name = "method", required = true)
    })
    public ApplicationMethodCaller(Provider<?> instanceProvider, String methodName) {
        // Only a public method with no parameters is looked up, on the declared value class of the
        // provider rather than on the runtime object.
        try {
            // Try to find the method with such a name
            method = instanceProvider.getValueClass().getMethod(methodName);
            
            // And put out the instance name to be called on
            instanceName = instanceProvider.getId();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot find method " + e.getMessage());
        }
    }

    /**
     * The instance is looked up under the provider's id; a missing attribute makes this a no-op,
     * and a null id finds nothing unless an attribute stored under null exists.
     */
    public void invoke(AttributeStorage storage) throws Throwable {
        // Try to find the instance object in attributes
        Object instance = storage.getAttribute(instanceName);
        if (instance != null) {
            // And call the method
            try {
                method.invoke(instance);
            } catch (InvocationTargetException e) {
                // The method's own exception is rethrown unwrapped so callers see the original
                // failure rather than the reflection wrapper.
                throw e.getCause();
            }
        }
    }

    @Override
    public String toString() {
        return "Application special method " + method + " called on '" + instanceName + "'";
    }
}
