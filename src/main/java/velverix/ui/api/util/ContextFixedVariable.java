package velverix.ui.api.util;

import velverix.ui.api.Context;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.Convertors;
import velverix.ui.conversion.InconvertibleValueException;

/**
 * Sets the context variable with the fixed (non dynamic) value
 * 
 * @param <T> The variable type
 * 
 */
public class ContextFixedVariable<T> extends ContextAbstractVariable<T> {

    /** Variable value **/
    private final T variableValue;
    /**
     * May differ from the runtime class of the value; getVariableValue casts to this class, so a
     * mismatching value fails only when it is read back.
     */
    private final Class<? extends T> variableClass;

    /**
     * Creates a new instance of {@link ContextFixedVariable}.
     * 
     * @param variableName Variable name
     * @param variableValue Variable value
     * @param variableClass Variable class
     */
    public ContextFixedVariable(String variableName, T variableValue, Class<? extends T> variableClass) throws NullPointerException {
        super(variableName);
        this.variableValue = variableValue;
        this.variableClass = variableClass;
    }

    /**
     * Creates a new instance of {@link ContextFixedVariable} suitable for parsing XML config.
     * The variable value is converted to the type specified by {@code variableClass}.
     * 
     * @param variableName Variable name
     * @param variableValue Variable value
     * @param variableClass Class used for conversion purposes
     * @param splitRegexp if set (not null) then indicates an array of conversions
     *        (array is automatically created, splitted by this regexp and each element of array
     *        is used for conversion separately)
     * @param classLoader class loader used for the conversion
     * @throws NoSuchMethodException if there isn't a proper conversion method
     * @throws InconvertibleValueException if the conversion was unsuccessful
     */
    @SuppressWarnings("unchecked")
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "name", required = true),
        @ConfigAttribute(name = "value", required = true),
        @ConfigAttribute(name = "class", defaultValue = "java.lang.String"),
        @ConfigAttribute(name = "splitRegexp"),
        @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
    })
    public ContextFixedVariable(
            String variableName, String variableValue,
            Class<? extends T> variableClass,
            String splitRegexp,
            ClassLoader classLoader
    ) throws NoSuchMethodException, InconvertibleValueException {
        // The converted value is passed on with the same class used to convert it, so a later read
        // casts it to that class.
        this(variableName, Convertors.convertStringToClass(variableValue, splitRegexp, variableClass, classLoader), variableClass);
    }
    
    /**
     * Returns the type of the variable
     * @return the type of the variable
     */
    @Override
    public Class<? extends T> getVariableClass() {
        return variableClass;
    }

    /**
     * Returns the {@code variableValue}
     * @param context The current context
     * @return the {@code variableValue}
     * @throws Exception never throws exception
     */
    @Override
    protected T provideVariableValue(Context context) throws Exception {
        // The same instance is returned on every update and shared by all requests.
        return variableValue;
    }

    @Override
    public String toString() {
        return new StringBuilder("Set variable '").append(getVariableName()).append("' to '").append(variableValue).append('\'').toString();
    }
    
}
