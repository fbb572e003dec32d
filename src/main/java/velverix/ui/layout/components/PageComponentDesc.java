package velverix.ui.layout.components;

import java.util.Collection;
import java.util.Map;

/**
 * Provides information about allowed parameters for some {@link PageComponent}s.
 */
public abstract class PageComponentDesc {

	/**
	 * Returns names of defined variables that should be set to a component when used.
	 * @return names of defined variables
	 */
	abstract public Collection<String> getVariableNames();

	/**
	 * Returns class type for defined variable.
	 * @param variableName name of looked for variable
	 * @return class type of the variable
	 */
	abstract public Class<?> getVariableClass(String variableName);

	/**
	 * Returns <code>true</code> if the named variable value must be set, <code>false</code>
	 * otherwise.
	 * @param variableName name of looked for variable
	 * @return <code>true</code> if the variable value must be set,
	 *         <code>false</code> if the variable can be undefined
	 */
	public boolean isRequired(String variableName) {
		// Default makes every variable optional; subclasses override to require some.
		return false;
	}

	/**
	 * Check new component variables and their values for compatibility with this
	 * component.
	 * @param variables map of named variables with their values
	 * @return true if all variables are compatible
	 */
	boolean checkVariableMap(Map<String, ? extends Object> variables) {
		// Package-private default accepting any map; subclasses can narrow it.
		return true;
	}

}
