package velverix.ui.api.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import velverix.ui.api.Provider;
import velverix.ui.config.ConfigInstantiate;

/**
 * List of {@link ContextAbstractVariable}s to be set in current context (request).
 * 
 * <p>
 * Each contained variable sets its request attribute prior to rendering.
 * The variables are updated in given order.
 * </p>
 * 
 */
public class ContextVariableList extends ContextUpdaterList<ContextAbstractVariable<?>> {
    
    /**
     * Creates a new instance of {@link ContextVariableList}.
     */
    public ContextVariableList() {
    }
    
    /**
     * Creates a new instance of {@link ContextVariableList}.
     * 
     * @param variable the {@link ContextAbstractVariable} to be included in this {@link ContextVariableList}
     */
    protected ContextVariableList(ContextAbstractVariable<?> variable) {
        super(variable);
    }
    
    /**
     * Creates a new instance of {@link ContextVariableList} with given {@code name}
     * and {@code provider}
     * 
     * @param name the variable name
     * @param provider the variable provider
     * @throws NullPointerException if {@code provider} is null
     */
    public ContextVariableList(String name, Provider<?> provider) throws NullPointerException {
        this(createContextProviderVariable(name, provider));
    }
    
    /**
     * Creates a new instance of {@link ContextVariableList} with given 
     * map of variable names and providers
     * @param variables the map of variables
     */
    public ContextVariableList(Map<String, Provider<?>> variables) {
        // The order of the variables follows the map's iteration order. Adding replaces by name,
        // so each name appears once.
        for (Map.Entry<String, Provider<?>> entry : variables.entrySet()) {
            addVariable(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates a new instance of {@link ContextProviderVariable} with name and value provide
     * by provider
     * 
     * @param name the name of the variable
     * @param provider the provider of the variable
     * @return a new instance of {@link ContextProviderVariable} with name and value provide
     *         by provider
     */
    private static ContextProviderVariable<?> createContextProviderVariable(String name, Provider<?> provider) {
        return new ContextProviderVariable<>(name, provider);
    }
    
    /**
     * Returns index of {@link ContextAbstractVariable} with name {@code name} 
     * or -1 if the variable is not found
     * 
     * @param name the name of the variable wanted
     * @return index of {@link ContextAbstractVariable} with name {@code name} 
     *         or -1 if the variable is not found
     */
    private int indexOf(String name) {
        // This is a linear scan; names are unique because addVariable removes any earlier entry
        // first, so the first match is the only one.
        for (int i = 0; i < size(); i++) {
            if (get(i).isVariableName(name))
                return i;
        }
        return -1;
    }
    
    /**
     * Adds variable with provider {@code provider} to this list
     * 
     * @param name the name of the variable
     * @param provider the provider of the value of this variable
     * @return the previously set variable (if the same {@code name} was used) or null
     */
    public final ContextAbstractVariable<?> addVariable(String name, Provider<?> provider) {
        return addVariable(createContextProviderVariable(name, provider));
    }
    
    /**
     * Adds constant variable
     * 
     * @param name the variable name
     * @param value the variable value
     * @return the previously set variable (if the same {@code name} was used) or null
     */
    public final ContextAbstractVariable<?> addVariable(String name, Object value) {
        // Declaring the class as Object means typed reads through getVariableValue(request) are
        // cast only to Object.
        return addVariable(new ContextFixedVariable<>(name, value, Object.class));
    }

    /**
     * Adds already instantiated {@link ContextAbstractVariable} to this list
     * 
     * @param contextVariable the variable to add
     * @return the previously set variable (if the same {@code name} was used) or null
     */
    @ConfigInstantiate(
                tagNames = {"var-fixed", "var-provider"},
                tagClasses = {ContextFixedVariable.class, ContextProviderVariable.class})
    public final ContextAbstractVariable<?> addVariable(ContextAbstractVariable<?> contextVariable) {
        // Removing before appending keeps names unique. A replaced variable moves to the end,
        // which changes the update order.
        ContextAbstractVariable<?> previousVariable = removeVariable(contextVariable.getVariableName());
        add(contextVariable);
        return previousVariable;
    }
    
    /**
     * Removes the {@link ContextAbstractVariable} with name {@code name} from this list
     * @param name the name of the variable to be removed
     * @return the removed variable or null if the variable is not in this list
     */
    public final ContextAbstractVariable<?> removeVariable(String name) {
        int index = indexOf(name);
        if (index == -1)
            return null;
        return remove(index);
    }


    /**
     * Returns the value of the variable with name {@code varName}
     * or {@code null} if the variable is not in this list
     * 
     * @param request the servlet request to retrieve the value from
     * @param varName variable name
     * @param varClass specific variable class to cast the value to
     * @return the value of the variable with name {@code varName}
     *         or {@code null} if variable is not in this list
     */
    public final <T> T getVariableValue(ServletRequest request, String varName, Class<? extends T> varClass) throws ClassCastException {
        int index = indexOf(varName);
        if (index == -1)
            return null;
        // Only a variable that is not listed returns null. A listed variable whose request
        // attribute is unset also yields null.
        return get(index).getVariableValue(request, varClass);
    }

    /**
     * Returns the value of the variable with name {@code varName}
     * or {@code null} if the variable is not in this list
     * 
     * @param request the servlet request to retrieve the value from
     * @param varName the variable name
     * @return the value of the variable with name {@code varName}
     *         or {@code null} if the variable is not in this list
     */
    public final Object getVariableValue(ServletRequest request, String varName) {
        return getVariableValue(request, varName, Object.class);
    }
    
    /**
     * Returns a map of all contained pairs variable_name-value stored in a map
     * @param values the map to put all variable_name-values pairs into
     * @param request the servlet request to retrieve the values from
     * @return a map of all contained pairs variable_name-value stored in a map
     */
    protected final Map<String, Object> putAllValues(ServletRequest request, Map<String, Object> values) {
        int size = size();
        // For an empty list the argument is returned as given, possibly null, and no map is
        // created.
        if (size == 0)
            return values;
        // A new map is created only when there is something to put; callers that pass null get a
        // new map back.
        if (values == null)
            values = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            ContextAbstractVariable<?> variable = get(i);
            values.put(variable.getVariableName(), variable.getVariableValue(request));
        }
        return values;
    }
    
}
