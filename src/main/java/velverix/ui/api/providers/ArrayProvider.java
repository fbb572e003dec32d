package velverix.ui.api.providers;

import java.lang.reflect.Array;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.Convertors;

/**
 * Array provider that provides output array filled with provider's parameters.
 * <p>
 * The configuration XML snippet may look like this:<br />
 * <tt>
 * <code>&lt;array</code> id="<i>idTag</i>" componentClass="velverix.objects.LocalAbstractObject"&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider1[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider2[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider3[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;ref id="idSomeProvider" /&gt;<br />
 * &lt;/array&gt;
 * </tt>
 * </p>
 * 
 */
public class ArrayProvider<T> extends AbstractParametrizedProvider<T> {
    //****************** Attribute(s) ******************//

    /** Component class of the created array */
    private final Class<?> componentClass;

    //****************** Constructors ******************//

    /**
     * Creates a new instance of custom provider of arrays.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param arrayClass the class of the created array
     * @param providingClass the class that this provider gives (if <tt>null</tt>, the <code>arrayClass</code> is used)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified or <code>arrayClass</code> is not an array class
     */
    public ArrayProvider(String id, Scope scope, Class<? extends T> arrayClass, Class<? extends T> providingClass, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        // The array class decides the component type, while the providing class may be a supertype
        // such as Object.
        super(id, (providingClass == null)?arrayClass:providingClass, scope, logLevel, timeAttribute);
        this.componentClass = arrayClass.getComponentType();
        if (this.componentClass == null) {
            throw new IllegalArgumentException("Array provider requires an array class as argument, but " + arrayClass + " was given");
        }
    }

    /**
     * Creates a new instance of standard provider for arrays.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param componentClass the array component class 
     * @param providingClass the array class that this provider gives - this class must inherit from the array class of the componentClass 
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "componentClass", defaultValue = "java.lang.Object"),
        @ConfigAttribute(name = "asClass"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public ArrayProvider(String id, Class<?> componentClass, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
       // A zero-length array is created only to obtain its array class, for example String gives
       // String[].
       this(id, scope, (Class<? extends T>)Array.newInstance(componentClass, 0).getClass(), providingClass, logLevel, timeAttribute);
    }

    //****************** Instantiating methods ******************//
    
    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // Construct array with same length as provider count
        Object array = Array.newInstance(componentClass, getParameterCount());
        // And fill it
        for (int i = 0; i < getParameterCount(); i++)
            Array.set(array, i, getParameter(i, context));

        // Do the object conversion
        return castValue(array);
    }

    @Override
    public void addProvider(Provider<?> provider) throws IllegalArgumentException {
        // Both sides are boxed so an Integer provider fits an int component and the other way
        // round.
        if (!Convertors.wrapPrimitiveType(componentClass).isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass())))
            throw new IllegalArgumentException("Array provider can accept only parameters of " + componentClass + ", but " + provider.getValueClass() + " was specified");
        super.addProvider(provider);
    }

    @Override
    public String toString() {
        return appendParameters(new StringBuilder(super.toString()).append(" gives array of ["), ", ").append(']').toString();
    }

}
