package velverix.ui.layout.components;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Static helpers storing page components as request attributes and passing variables through
 * request scope.
 */
public abstract class PageComponents {
	/**
	 * Uses the interface's class name as namespace so component attributes cannot clash with
	 * ordinary request attributes.
	 */
	private static final String REQUEST_ATTRIBUTE_PREFIX = PageComponent.class.getName() + '.';

	/**
	 * Returns the request attribute name which stores a {@link PageComponent}
	 * associated with the specified <code>name</code>.
	 * @param name the name of the component
	 * @return the request attribute name of a component with the specified name
	 */
	public static String getPageComponentRequestAttributeName(String name) {
		return REQUEST_ATTRIBUTE_PREFIX + name;
	}
	
	/**
	 * Returns the component with the specified <code>name</code> stored in the specified <code>request</code>
	 * or <code>null</code> if the component has not been set yet.
	 * @param request the request where to get the component for
	 * @param name the name of the component to return
	 * @return the component with the specified <code>name</code>
	 */
	public static PageComponent getPageComponent(ServletRequest request, String name) {
		return (PageComponent)request.getAttribute(getPageComponentRequestAttributeName(name));
	}

	/**
	 * Sets the component <code>value</code> for the specified <code>name</code>
	 * in the specified <code>request</code>.
	 * @param request the request map to set the component in
	 * @param name the name of the component to set
	 * @param value the new value of the component
	 */
	public static void setPageComponent(ServletRequest request, String name, PageComponent value) {
		request.setAttribute(getPageComponentRequestAttributeName(name), value);
	}

	
	/**
	 * Sets new values for specified variables (resolving them for templates).
	 * @param pageContext page whose variables should be set
	 * @param variables variables and their values to be set
	 * @param savedValues empty map that is filled with saved values of the {@link PageContext}
	 */
	public static void setRequestVariables(PageContext pageContext, Map<String, Object> variables, Map<String, Object> savedValues) {
		if (variables != null) {
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				if (savedValues != null)
					savedValues.put(entry.getKey(), pageContext.getAttribute(entry.getKey(), PageContext.REQUEST_SCOPE));
				pageContext.setAttribute(entry.getKey(), entry.getValue(), PageContext.REQUEST_SCOPE);
			}
		}
	}

	/**
	 * Include a page specified with its <code>include</code> path. The page is actually processed and the result is
	 * included as is.
	 * @param page the page to output
	 * @param pageContext the page context where to write to
	 * @param variables a map of page variables that should be set before including the page
	 * @return always <code>true</code>
	 * @throws JspException if the output of the page could not be determined
	 * @throws IOException if the includable page could not be written
	 */
	public static boolean includePage(String page, PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
		try {
			if (page != null && !page.isEmpty()) {
				Map<String,Object> savedVariables = new HashMap<String, Object>();
				// Variables are visible to the included page only during the include; the old
				// values are put back afterwards.
				setRequestVariables(pageContext, variables, savedVariables);
				try {
					pageContext.include(page);
				} finally {
					setRequestVariables(pageContext, savedVariables, null);
				}
			}
		} catch (ServletException e) {
			throw new JspException(e);
		}
		// Returns true even for a null or empty page, when nothing was written.
		return true;
	}

}
