package velverix.ui.api.util;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Sets the context variable with the value provide by provider
 * 
 * @param <T> The variable type
 * 
 */
public class ContextProviderVariable<T> extends ContextAbstractVariable<T> {

    /** The variable provider **/
    private final Provider<? extends T> variableProvider;

    /**
     * Creates a new instance of {@link ContextProviderVariable}.
     * 
     * @param variableName The variable name
     * @param variableProvider The variable provider
     * @throws NullPointerException if {@code variableProvider} is null
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "name", required = true),
        @ConfigAttribute(name = "provider", required = true, idref = true)
    })
    public ContextProviderVariable(String variableName, Provider<? extends T> variableProvider) throws NullPointerException {
        // The name is stored before the provider check, yet a null provider still makes
        // construction fail.
        super(variableName);
        if (variableProvider == null)
            throw new NullPointerException("Variable provider cannot be null");
        this.variableProvider = variableProvider;
    }

    @Override
    public Class<? extends T> getVariableClass() {
        // The class comes from the provider on every call and is not cached, so it follows
        // whatever the provider reports.
        return variableProvider.getValueClass();
    }

    /**
     * Returns the {@link Provider} of this {@link ContextProviderVariable}
     * @return the {@link Provider} of this {@link ContextProviderVariable}
     */
    protected Provider<? extends T> getVariableProvider() {
        return variableProvider;
    }

    @Override
    protected T provideVariableValue(Context context) throws ProviderException {
        // ProviderException narrows the inherited throws clause; contextUpdate wraps it like any
        // other exception.
        return variableProvider.getValue(context);
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Set variable '").append(getVariableName()).append("' via ").append(variableProvider).toString();
    }

}
