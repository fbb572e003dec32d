package velverix.ui.layout;

/**
 * This interface indicates that this tag accepts tag specific parameters that can be found (and changed) during tag's lifetime.
 */
public interface HtmlParametricTag {

    /**
     * Returns a parameter value with a specified name. Null is returned if there is no such parameter.
     * @param name the name of the requested parameter
     * @return The value of the requested parameter or null
     * @see #setParameter(java.lang.String, java.lang.Object)
     */
    public Object getParameter(String name);

    /**
     * Sets a parameter value with a specified name.
     * @param name the name of the defined parameter
     * @param value the new value for the parameter (or null if no such parameter should be defined)
     * @see #getParameter(java.lang.String)
     */
    public void setParameter(String name, Object value);

}
