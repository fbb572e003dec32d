package velverix.ui.api.providers;

import java.util.logging.Level;
import java.util.logging.Logger;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.conversion.Convertors;

/**
 * Common superclass for application providers.
 * <p>
 * To develop new provider, extend this class and implement
 * {@link #getValueNoCache(velverix.ui.api.Context) } method.
 * </p>
 *
 * @param <T> the class that is provided by this provider
 */
public abstract class AbstractProvider<T> implements Provider<T> {

    //****************** Attribute(s) ******************//

    /** Provider's identifier in the current scope */
    private final String id;
    
    /** Provided class */
    private final Class<? extends T> providingClass;
    
    /** Scope used for provider's caching */
    private final Scope scope;

    /** Log level used for providers logging */
    private final Level logLevel;

    /** Name of the attribute where the measured providing time is stored */
    private final String timeAttribute;


    //****************** Constructors ******************//

    /**
     * Creates a new instance of this provider.
     * If the scope is specified, it is used to store provider's
     * returned value in it.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param providingClass the class that this provider gives
     * @param scope the scope used to store provider's return value (can be <tt>null</tt>)
     * @param logLevel the log level to use when logging provided values (<tt>null</tt> to disable logging)
     * @param timeAttribute name of the attribute where the time of the value providing is saved (<tt>null</tt> to not measure time)
     * @throws IllegalArgumentException if the scope with <tt>null</tt> <code>id</code> argument is specified
     */
    protected AbstractProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        this.id = id;
        this.providingClass = providingClass;
        // A scope caches values under this id, so a scope without an id has no key to store under
        // and is rejected.
        if (id == null) {
            if (scope != null)
                throw new IllegalArgumentException("Cannot use scope without id");
        }
        this.scope = scope;
        this.logLevel = logLevel;
        this.timeAttribute = timeAttribute;
    }


    //****************** Provider implementation ******************//
    
    @Override
    public String getId() {
        return id;
    }

    @Override
    public Class<? extends T> getValueClass() {
        return providingClass;
    }

    /**
     * Returns the scope used for storing provided values
     * @return the scope used for storing provided values
     */
    public Scope getScope() {
        return scope;
    }


    //****************** Helper methods ******************//
    
    /**
     * Cast value object to the class provided by this provider.
     * @param value value to cast
     * @return cast value
     * @throws ClassCastException if the object is not of the desired class
     */
    protected final T castValue(Object value) throws ClassCastException {
        // Boxing the class lets a provider declared with a primitive class cast its boxed result,
        // since Class.cast on a primitive class would reject it.
        return Convertors.wrapPrimitiveType(providingClass).cast(value);
    }

    /**
     * Tests if the specified <tt>clazz</tt> is assignable to object of class
     * provided by this provider. Returns <tt>true</tt> if primitive types are
     * assignable as their wrapping classes.
     * @param clazz the {@code Class} object to be checked
     * @return <tt>true</tt> if {@code clazz} is assignable to the provided class
     */
    protected final boolean isAssignableFrom(Class<?> clazz) {
        return Convertors.isBoxedAssignableFrom(providingClass, clazz);
    }

    private void logProvidedValue(Logger logger, Level logLevel, Long time, T value, boolean cached) {
        StringBuilder str = new StringBuilder("Provider '").append(getId());
        str.append(cached ? "' returned cached value '" : "' returned value '");
        str.append(value).append('\'');
        if (time != null)
            str.append(" in ").append(time).append("ms");
        logger.log(logLevel, str.toString());
    }

    /**
     * The time is read from where getValueMeasureTime stored it: the scope if one is set,
     * otherwise the context's attribute storage.
     */
    private Long getTimeAttribute(Context context) {
        if (timeAttribute == null)
            return null;
        
        Object time;
        if (scope != null)
            time = scope.get(context, timeAttribute);
        else
            time = context.getAttributeStorage().getAttribute(timeAttribute);

        // Anything other than a Long, including nothing stored yet, is logged without a time.
        return (time instanceof Long) ? (Long)time : null;
    }

    private void logProvidedValue(Context context, T value, boolean cached) {
        Logger logger = context.getLogger();
        if (logger == null)
            return;

        // At FINEST every provided value is logged, at the configured level or INFO when none is
        // set; otherwise only when a log level is configured and enabled.
        if (logger.isLoggable(Level.FINEST))
            logProvidedValue(logger, (logLevel == null) ? Level.INFO : logLevel, getTimeAttribute(context), value, cached);
        else
            if ((logLevel != null) && logger.isLoggable(logLevel))
                logProvidedValue(logger, logLevel, getTimeAttribute(context), value, cached);
    }


    //****************** Protected fetching methods ******************//
    
    @Override
    public final T getValue(Context context) throws ProviderException {
        // If we use a scope, try to get the value from the cache...
        if (scope != null) {
            // A cached null counts as a miss, so providers returning null are evaluated on every
            // call.
            T cachedObject = scope.providerGet(context, id, this);
            if (cachedObject != null) {
                logProvidedValue(context, cachedObject, true);
                return cachedObject;
            }
        }

        // Actually get the value
        T value = timeAttribute != null ? getValueMeasureTime(context) : getValueNoCache(context);
        // Logging happens before caching, so getTimeAttribute already sees the time stored by this
        // evaluation.
        logProvidedValue(context, value, false);

        // Save the value to caching scope if id is specified
        if (scope != null)
            scope.set(context, id, value);
        
        return value;
    }

    /**
     * Removes the cached object for this provider in the context's scope.
     * The object can be used for invalidating cache of this provider and
     * thus forcing the next {@link #getValue(velverix.ui.api.Context) }
     * call to evaluate the value again.
     *
     * @param context context for current scope
     */
    protected final void removeCachedValue(Context context) {
        if (scope != null)
            scope.remove(context, id);
    }

    /**
     * Get the value of this provider without use of any cache and store
     * the time it took into the time attribute.
     * @param context the context in which to fetch the value
     * @return the value provided by this provider
     * @throws ProviderException in case of internal error
     */
    private T getValueMeasureTime(Context context) throws ProviderException {
        // The elapsed time is in milliseconds and is stored even if it is zero; if getValueNoCache
        // throws, no time is stored.
        long time = System.currentTimeMillis();
        T value = getValueNoCache(context);

        // Save the measured time
        if (scope == null)
            context.getAttributeStorage().setAttribute(timeAttribute, System.currentTimeMillis() - time);
        else
            scope.set(context, timeAttribute, System.currentTimeMillis() - time);


        return value;
    }

    /**
     * Get the value of this provider directly without use of any cache.
     * @param context the context in which to fetch the value
     * @return the value provided by this provider
     * @throws ProviderException in case of internal error
     */
    protected abstract T getValueNoCache(Context context) throws ProviderException;

    @Override
    public String toString() {
        return new StringBuilder("provider '").append(id).append('\'').toString();
    }

}
