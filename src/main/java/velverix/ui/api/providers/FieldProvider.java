package velverix.ui.api.providers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider retrieves values from object fields using Java reflections.
 * Both static and instance fields can be accessed.
 * The type of the field has to match the declared class unless
 *  the value is requested to be cast to the requested class.
 *
 * @param <T> type of values provided by this provider
 */
public class FieldProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {
    
    /** Object provider */
    private final Provider<?> instanceProvider;
    
    /** Class declaring the field */
    private final Class<?> fieldDeclaringClass;
    
    /** Flag whether to cast the value to the requested class */
    private final boolean doCast;

    /** Name of the field */
    private final String fieldName;
    
    /** Field used to retrieve values */
    private Field field;
    
    /** Flag whether to fail on value null*/
    private final boolean required;

    /**
     * Creates a new provider for a field.
     * Either instance or class attribute has to be provided.
     *
     * @param instanceProvider provider of the instance whose field is read (used for
     *          instance field access)
     * @param staticClass field of this class will be read (used only for
     *          static field access)
     * @param fieldName name of field to retrieve
     * @param required flag whether the value must not be null
     * @param id the ID of the provider
     * @param providingClass the class to which objects provided by this provider belongs
     * @param doCast cast value to the requested class
     * @param scope the scope in which to get the object
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     * @throws IllegalArgumentException thrown if both instance provider and
     *          class provider are set or unset at the same time
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "instance", idref = true),
        @ConfigAttribute(name = "static"),
        @ConfigAttribute(name = "field", required = true),
        @ConfigAttribute(name = "required", defaultValue = "false"),
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "doCast", defaultValue = "false"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public FieldProvider(Provider<?> instanceProvider, Class<?> staticClass, String fieldName, boolean required, String id, Class<? extends T> providingClass, boolean doCast, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        super(id, providingClass, scope, logLevel, timeAttribute);
        // Exactly one of instance and static must be set.
        if (instanceProvider != null && staticClass != null || instanceProvider == null && staticClass == null)
            throw new IllegalArgumentException("Method provider must have either instance or static attribute");
        this.instanceProvider = instanceProvider;
        // For instance access, the field is looked up on the instance provider's declared value
        // class, not on the class of the object returned at run time.
        this.fieldDeclaringClass = instanceProvider == null ? staticClass : instanceProvider.getValueClass();
        this.fieldName = fieldName;
        this.required = required;
        this.doCast = doCast;
    }

    @Override
    public void configFinish() throws Exception {
        Field f = getField();
        // Resolving the field here makes a missing field fail at configuration rather than on the
        // first request. Without doCast, the field type must fit the provided class.
        if (!doCast && !isAssignableFrom(f.getType()))
            throw new IllegalArgumentException("Field provider's selected accessor " + f + " does not have the requested type " + getValueClass());
        // With a static class the field must be static, since get is then called with a null
        // instance.
        if (instanceProvider == null && !Modifier.isStatic(f.getModifiers()))
            throw new IllegalArgumentException("Field provider's selected accessor " + f + " is not static as requested");
    }

    @Override
    public void addProvider(Provider<?> provider) {
        // The field is fully defined by attributes, so nested providers are refused.
        throw new IllegalArgumentException("Field provider cannot have arguments");
    }

    /**
     * Returns the field used for getting values by this provider.
     * If the field was not retrieved yet, it is found and it stores
     * retrieved field in class reference for further usage.
     * 
     * @return the field used for retrieving values by this provider
     * @throws NoSuchFieldException if the field could not be found
     *          with the given class and name
     */
    protected Field getField() throws NoSuchFieldException {
        // Class.getField finds only public fields, including inherited ones. The field is resolved
        // on first use and reused afterwards.
        if (field == null)
            field = fieldDeclaringClass.getField(fieldName);
        return field;
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // For a static field the instance stays null, which Field.get ignores.
        Object instance = instanceProvider == null ? null : instanceProvider.getValue(context);
        Object value;
        try {
            value = getField().get(instance);
        } catch (Exception e) {
            throw new ProviderException(this, e);
        }
        // A null value is passed on unless required is set.
        if (value == null && required)
            throw new NoValueProviderException(this, "Requires a value but null was provided");
        return castValue(value);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(super.toString());
        str.append(" returns ").append((field != null ? field.getDeclaringClass() : fieldDeclaringClass).getName()).append('.');
        str.append(fieldName).append('(');
        appendParameters(str, ", ");
        str.append(')');
        return str.toString();
    }
    
}
