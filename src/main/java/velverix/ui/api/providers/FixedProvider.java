package velverix.ui.api.providers;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.Convertors;

/**
 * Basic fixed value provider.
 * The value is initialized once, so multiple costly calls can be
 * avoided by using this the provider.
 *
 * @param <T> type of values provided by this provider
 */
public class FixedProvider<T> implements Provider<T> {

    /** Identificator */
    protected final String id;

    /** Returned value */
    private final T value;

    /** Class providing this value */
    private final Class<? extends T> providingClass;

    /**
     * Create a new fixed provider for an object.
     * This constructor is used in configuration builder to
     *  service constant values.
     *
     * @param value the provided fixed value
     * @param valueClass the class of the value
     */
    public FixedProvider(T value, Class<? extends T> valueClass) {
        // This constructor serves constants built by the configuration; such providers have no ID.
        this.id = null;
        this.value = value;
        this.providingClass = valueClass;
    }

    /**
     * Create a new fixed provider that parses a string into requested class.
     *
     * @param id the ID of this provider
     * @param value the value provided
     * @param valueClass the class of the value provided
     * @param splitRegexp optional regular expression to split value into multiple parameters
     * @param providingClass the class declared as provided by this provider (defaults to the value class)
     * @param classLoader class loader to load new classes with
     * @throws IllegalArgumentException if cannot convert the given string value
     *          to the given class
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "value"),
        @ConfigAttribute(name = "class", defaultValue = "java.lang.String"),
        @ConfigAttribute(name = "splitRegexp"),
        @ConfigAttribute(name = "asClass"),
        @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
    })
    public FixedProvider(String id, String value, Class<? extends T> valueClass, String splitRegexp, Class<? extends T> providingClass, ClassLoader classLoader) throws IllegalArgumentException {
        this.id = id;
        // The declared class defaults to the value class and must be a supertype of it, e.g.
        // asClass Number with class Integer.
        this.providingClass = providingClass == null ? valueClass : providingClass;
        if (!this.providingClass.isAssignableFrom(valueClass))
            throw new IllegalArgumentException("Class " + valueClass.getName() + " is not " + this.providingClass.getName());
        // The string is converted only once, so every getValue returns the same object without
        // repeating the conversion.
        this.value = Convertors.convertStringToClass(value, splitRegexp, valueClass, classLoader);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public T getValue(Context context) {        
        return value;
    }

    @Override
    public Class<? extends T> getValueClass() {
        return providingClass;
    }
    
    @Override
    public String toString() {
        // Values are quoted, so a null value can be told apart from the string "null".
        return (value != null) ? ('\'' + value.toString() + '\'') : "null";
    }

}
