package velverix.ui.api.providers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigCall;
import velverix.ui.config.ConfigInstantiate;
import velverix.ui.conversion.Convertors;

/**
 * Common superclass for providers that depend on a list of (some other) providers
 * <p>
 * The configuration XML snippet may look like this:<br />
 * <code>
 * &lt;<i>Tag</i>
 * </code> id="<i>idTag</i>"&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider1[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider2[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider3[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;ref id="idSomeProvider" /&gt;<br />
 * &lt;/<i>Tag</i>&gt;
 *
 */
public abstract class AbstractParametrizedProvider<T> extends AbstractProvider<T> {

    //****************** Attribute(s) ******************//

    /** List of providers that are used */
    private final List<Provider<?>> providers;


    //****************** Constructors ******************/

    /**
     * Creates a new provider with a list of (any) parametrized providers.
     * If the scope is specified, it is used to cache the provided value
     * under the ID of this provider.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param providingClass the class that this provider gives
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @see AbstractProvider#AbstractProvider(java.lang.String, java.lang.Class, velverix.ui.api.Scope, java.util.logging.Level, java.lang.String) 
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified
     */
    protected AbstractParametrizedProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        // Parameters keep the order in which they were added; that order is the positional order
        // used by getParameter, getParameterTypes and the string form.
        this.providers = new ArrayList<Provider<?> >();
    }


    //****************** Parameters manipulation methods ******************//
    
    /**
     * Returns the number of parameters (i.e. encapsulated providers)
     * @return the number of parameters (i.e. encapsulated providers)
     */
    public int getParameterCount() {
        return providers.size();
    }

    /**
     * Returns the class of value that the parameter <tt>index</tt> provides.
     * @param index an identification of the parameter
     * @return the value class
     * @throws IndexOutOfBoundsException if the <tt>index</tt> does not identify any provider
     */
    public Class<?> getParameterType(int index) throws IndexOutOfBoundsException {
        return providers.get(index).getValueClass();
    }

    /**
     * Returns the class of each provider's value as an array
     * @return an array of value classes for each parameter
     */
    public Class<?>[] getParameterTypes() {
        // The array is built by index, so its length and order match the providers list exactly;
        // with no providers it is empty.
        Class<?>[] parameterTypes = new Class<?>[getParameterCount()];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterTypes[i] = getParameterType(i);
        }
        return parameterTypes;
    }

    /**
     * Returns the value of the parameter <tt>index</tt>.
     * @param index the parameter to fetch
     * @param context the context in which to fetch the value
     * @return the value of the parameter
     * @throws IndexOutOfBoundsException if the <tt>index</tt> does not identify any provider
     * @throws ProviderException in case of internal error
     */
    protected Object getParameter(int index, Context context) throws IndexOutOfBoundsException, ProviderException {
        // Each call asks the encapsulated provider again, so any caching is up to that provider's
        // own scope, not this list.
        return providers.get(index).getValue(context);
    }

    /**
     * Returns the values of all parameters as an array of objects.
     * @param context the context in which to fetch the values
     * @return an array of values of all parameters
     * @throws ProviderException in case of internal error
     */
    protected Object[] getParameters(Context context) throws ProviderException {
        // Values are fetched in index order, so a provider with side effects runs before the ones
        // after it; the first ProviderException stops the loop and no partial array is returned.
        Object[] args = new Object[getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getParameter(i, context);
        }
        return args;
    }
    

    //****************** Provider wrapping methods ******************//

    /**
     * Add a new parameter as encapsulated provider.
     * This method is allowed in XML configuration.
     * @param provider a new parameter
     * @throws IllegalArgumentException if the parameter is invalid 
     */
    @ConfigInstantiate(
            tagNames = {"create", "deserialize", "fixed", "group", "sequence", "switch", "method", "field", "request", "request-multi", "request-map", "path", "upload", "array", "list", "map", "string-format", "logger", "current-action-name", "external-cmd", "arithmetic", "no-cache", "db-result", "resource-stream", "directory-file", "jndi", "servlet-param", "servlet-realpath"},
            tagClasses = {ConstructorProvider.class, DeserializationProvider.class, FixedProvider.class, GroupProvider.class, SequenceProvider.class, SwitchProvider.class, MethodProvider.class, FieldProvider.class, RequestParameterProvider.class, RequestMultiParameterProvider.class, RequestParameterMapProvider.class, RequestPathProvider.class, UploadedFileProvider.class, ArrayProvider.class, ListProvider.class, MapProvider.class, StringFormatProvider.class, LoggerProvider.class, ActionNameProvider.class, ExternalCmdProvider.class, ArithmeticExpressionProvider.class, NoCacheProvider.class, DbResultProvider.class, ResourceStreamProvider.class, DirectoryFileProvider.class, JNDIProvider.class, ServletContextParamProvider.class, ServletContextRealPathProvider.class}
    )
    public void addProvider(Provider<?> provider) {
        // Overridden by subclasses to validate or reset derived state, so the other add methods
        // route through this one rather than touching the list directly.
        providers.add(provider);
    }

    /**
     * Add a new parameter as encapsulated provider specified by its reference.
     * Optionally, this method can also wrap the specified provider and cast
     * its produced values to some other class.
     * <p>
     * This method is allowed in XML configuration.
     * </p>
     * @param provider a new parameter
     * @param valueClass the class that the parameter should provide; null can
     *                   be intermixed for a direct usage
     * @throws IllegalArgumentException if provider's output value cannot be casted to given class
     */
    @ConfigCall(
            tagName = "ref",
            attributes = {
                    @ConfigAttribute(name = "id", required = true, idref = true),
                    @ConfigAttribute(name = "class")
            }
    )
    public <T> void addProvider(Provider<? extends T> provider, Class<T> valueClass) {
        // A missing class or an exact class match adds the referenced provider as is, without a
        // wrapper.
        if (
                ( valueClass == null)
                        || (valueClass == provider.getValueClass())
        ) {
            addProvider(provider);
        }
        else if(valueClass.isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass()))) {
            // The wrapper keeps the referenced provider's id and value but reports the requested
            // class, so callers such as constructor lookup see the wider type.
            addProvider(new Provider<T>() {
                @Override
                public String getId() {
                    return provider.getId();
                }
                @Override
                public T getValue(Context context) throws ProviderException {
                    return provider.getValue(context);
                }
                @Override
                public Class<? extends T> getValueClass() {
                    return valueClass;
                }
                @Override
                public String toString() {
                    return provider.toString();
                }
            });
        }
        else {
            // Reached when the requested class is neither null, equal, nor a supertype of the
            // boxed value class, for example String requested from an Integer provider.
            throw new IllegalArgumentException("Provider " + provider.getId() + " does not give value of " + valueClass + " but " + provider.getValueClass());
        }
    }

    /**
     * Add a new parameter as encapsulated provider specified by its reference.
     * Optionally, this method can also wrap the specified provider and cast
     * its produced values to some other class.
     * <p>
     * This method is allowed in XML configuration.
     * </p>
     * @param provider a new parameter
     * @param valueClass the provider class that the parameter should provide; null can
     *                   be intermixed for a direct usage
     * @throws IllegalArgumentException if provider's output value cannot be casted to given class
     */
    @ConfigCall(
            tagName = "provider",
            attributes = {
                    @ConfigAttribute(name = "id", required = true, idref = true),
                    @ConfigAttribute(name = "class")
            }
    )
    public <T> void addProviderItself(Provider<? extends T> provider, Class<? extends Provider<T>> valueClass) {
        // The check is against the provider object's own class, not the class of the values it
        // gives.
        if (
                (valueClass != null)
                        && !valueClass.isAssignableFrom(provider.getClass())
        ) {
            throw new IllegalArgumentException("Provider " + provider.getId() + " is not " + valueClass + " but " + provider.getClass());
        }
        // The wrapper hands out the provider object itself rather than calling it, so the
        // receiving code decides when to evaluate it.
        addProvider(new Provider<Provider<? extends T>>() {
            @Override
            public String getId() {
                // A null id keeps the wrapper from being treated as the referenced provider under
                // its id.
                return null;
            }
            @Override
            public Provider<? extends T> getValue(Context context) throws ProviderException {
                return provider;
            }
            @Override
            public Class<? extends Provider<? extends T>> getValueClass() {
                // Without a class attribute the parameter type is reported as plain Provider,
                // which is what constructor or method lookup will match against.
                if (valueClass != null)
                    return valueClass;
                else
                    return (Class)Provider.class;
            }
            @Override
            public String toString() {
                return provider.toString();
            }
        });
    }

    /**
     * Remove a provider from encapsulated parameters.
     * If the provider appears multiple times, only first instance is removed.
     * 
     * @param provider a parameter to remove
     * @return <tt>true</tt> if it was removed, <tt>false</tt> otherwise
     */
    public boolean removeProvider(Provider<?> provider) {
        // Removal uses equals on the list; a wrapper added by the ref or provider tags is a
        // distinct object and is not removed by passing the referenced provider.
        return providers.remove(provider);
    }


    //****************** Callbacks ******************//

    /**
     * Called in {@link #toString() } to append the string representation of
     * the encapsulated parameters (providers).
     * @param str string builder in which to append
     * @param separator a separator to intermix between parameters
     * @return the <tt>str</tt> argument
     */
    protected StringBuilder appendParameters(StringBuilder str, String separator) {
        // The separator goes only between items, so an empty list appends nothing and one item
        // appends no separator.
        for (Iterator<Provider<?> > it = providers.iterator(); it.hasNext(); ) {
            str.append(it.next());
            if (it.hasNext()) {
                str.append(separator);
            }
        }
        return str;
    }

    /**
     * Called in {@link #toString() } to append the string representation of
     * the <tt>index</tt>-th parameters (provider).
     * @param str string builder in which to append
     * @param index an identification of the parameter
     * @return the <tt>str</tt> argument
     */
    protected StringBuilder appendParameter(StringBuilder str, int index) throws IndexOutOfBoundsException {
        return str.append(providers.get(index));
    }
}
