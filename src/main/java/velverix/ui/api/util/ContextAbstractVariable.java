package velverix.ui.api.util;

import javax.servlet.ServletRequest;

import velverix.ui.api.Context;
import velverix.ui.api.ContextUpdater;
import velverix.ui.api.ContextUpdaterException;
import velverix.ui.conversion.Convertors;

/**
 * Abstract class for classes that set variables in context prior to rendering.
 * 
 * <p>
 * This class implements {@link ContextUpdater} by setting the request
 * attribute named {@code variableName} to {@link #provideVariableValue}()
 * prior to rendering.
 * </p>
 * 
 * @param <T> type of the variable value
 * 
 */
public abstract class ContextAbstractVariable<T> implements ContextUpdater {
    
    /** Variable name **/
    private final String variableName;

    /**
     * Creates a new instance of {@link ContextAbstractVariable}
     * @param variableName variable name
     */
    public ContextAbstractVariable(String variableName) {
        this.variableName = variableName;
    }
    
    /**
     * Returns the name of the variable
     * @return the name of the variable
     */
    public final String getVariableName() {
        return variableName;
    }
    
    /**
     * Returns if the {@code variableName} is equal to internal {@link #variableName}
     * 
     * @param variableName variable name
     * @return returns true iff the {@code variableName} is equal
     *              to internal {@link #variableName}
     */
    public final boolean isVariableName(String variableName) {
        // A null name matches only a variable whose own name is null, so lookups never throw on a
        // null argument.
        if (variableName == null)
            return this.variableName == null;
        return variableName.equals(this.variableName);
    }
    
    /**
     * Returns the type of the variable
     * @return the type of the variable
     */
    public abstract Class<? extends T> getVariableClass();
    
    /**
     * Returns the value of the variable
     * 
     * @param context the current context
     * @return the value of the variable
     * @throws Exception if any error occurs
     */
    protected abstract T provideVariableValue(Context context) throws Exception;
    
    /**
     * Returns the value of this variable from the given request
     * @param request the servlet request to retrieve the value from
     * @return the value of this variable from the given request
     */
    public final T getVariableValue(ServletRequest request) {
        // The declared class is used for the cast, so a value stored under this name by something
        // else with another type fails here with ClassCastException.
        return getVariableValue(request, getVariableClass());
    }
    
    /**
     * Returns the value of this variable from the given request
     * @param <C> the class of the object returned
     * @param request the servlet request to retrieve the value from
     * @param varClass specific variable class to cast the value to
     * @return the value of this variable from the given request
     */
    public final <C> C getVariableValue(ServletRequest request, Class<? extends C> varClass) throws ClassCastException {
        if (varClass == null)
            throw new ClassCastException("Cannot cast to null class");
        // Wrapping turns a primitive class such as int into its wrapper, because Class.cast on a
        // primitive class rejects every non-null value. A missing attribute yields null, which
        // cast passes through.
        return Convertors.wrapPrimitiveType(varClass).cast(request.getAttribute(variableName));
    }

    /**
     * Provides the request with this variable value
     * @param context The current context
     * @throws ContextUpdaterException if anything goes wrong
     */
    @Override
    public void contextUpdate(Context context) throws ContextUpdaterException {
        try {
            // The value is computed for each update and replaces any earlier request attribute of
            // the same name.
            context.getRequest().setAttribute(variableName, provideVariableValue(context));
        } catch(Exception e) {
            // Any failure of the value provider, checked or unchecked, surfaces as
            // ContextUpdaterException so a list of updaters can collect it.
            throw new ContextUpdaterException(e);
        }
    }

}
