/*
 * Renders, in place of the tag body, the value of the application provider whose id equals the
 * provider attribute. Dynamic attributes collected by setDynamicAttribute are given to that
 * provider as request parameters. They reach it through a wrapping Context, where they take
 * precedence over the real request parameters. If the context has no application, or no provider
 * id matches, the body is included unchanged.
 */
package velverix.ui.layout;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import velverix.ui.Application;
import velverix.ui.api.Action;
import velverix.ui.api.AttributeStorage;
import velverix.ui.api.Context;
import velverix.ui.api.Provider;

public class ProviderTagHandler extends BodyTagSupport implements DynamicAttributes {
	private static final long serialVersionUID = 1L;
	
	/** Name of the provider */
	private String providerName;

	/**
	 * Returns the name of the provider to get the value from.
	 * @return the name of the provider
	 */
	public String getProvider() {
		return providerName;
	}

	/**
	 * Sets the name of the provider to get the value from.
	 * @param providerName the name of the provider
	 */
	public void setProvider(String providerName) {
		this.providerName = providerName;
	}

	/** Dynamic attributes passed to provider */
	private Map<String, String> dynamicAttributes;

	/**
	 * Set the dynamic attribute with the specified uri, localname and value.
	 * @param uri the URI of the attribute
	 * @param localName the attribute local name
	 * @param value the attribute value
	 */
	public void setDynamicAttribute(String uri, String localName, Object value) {
		if (localName != null && localName.length() > 0) {
			if (dynamicAttributes == null)
				dynamicAttributes = new HashMap<String, String>();
			// A null value is stored as null, so the wrapping context later falls back to the real
			// request parameter of that name.
			String stringValue = (value == null) ? null : value.toString();
			// With a URI the key becomes "uri:localName", e.g. uri "u" and name "x" give "u:x";
			// only that combined name finds the value during parameter lookup.
			if (uri != null && uri.length() > 0)
				dynamicAttributes.put(uri + ':' + localName, stringValue);
			else
				dynamicAttributes.put(localName, stringValue);
		}
	}
	
	@Override
	public int doStartTag() throws JspException {
		final Context context = Functions.getContext(pageContext);
		Application application = Application.getContextApplication(context);
		// Without an application there are no providers to search, so the tag behaves as plain
		// pass-through.
		if (application == null)
			return EVAL_BODY_INCLUDE;
		
		Iterator<Provider<?>> it = application.getProviders();
		while (it.hasNext()) {
			Provider<?> providerInstance = it.next();
			String providerIdentifier = providerInstance.getId();
			// Providers with a null id never match, and a null providerName matches none; the
			// first matching provider ends the loop by returning.
			if (providerIdentifier == null || !providerIdentifier.equals(providerName))
				continue;
			
			try {
				// The wrapper reports the page's context as its parent and delegates every call to
				// it except request parameter lookup.
				Object value = providerInstance.getValue(new Context() {
					@Override public Context getParent() {
						return context;
					}
					@Override public HttpServletRequest getRequest() {
						return context.getRequest();
					}
					@Override public HttpServletResponse getResponse() {
						return context.getResponse();
					}
					@Override public ServletContext getServletContext() {
						return context.getServletContext();
					}
					@Override public AttributeStorage getAttributeStorage() {
						return context.getAttributeStorage();
					}
					@Override public String[] getRequestParameterValues(String name) {
						// Example: with the attribute id="5" and a request carrying id=7, lookup
						// of "id" yields {"5"}; a name not among the attributes falls through to
						// the request.
						String value = (dynamicAttributes == null) ? null : dynamicAttributes.get(name);
						if (value == null)
							return context.getRequestParameterValues(name);
						else
							return new String[] {value};
					}
					@Override public File getUploadedFile(String name) throws UnsupportedOperationException {
						return context.getUploadedFile(name);
					}
					@Override public String getPath() {
						return context.getPath();
					}
					@Override public String getPathInfo() {
						return context.getPathInfo();
					}
					@Override public Action getAction() {
						return context.getAction();
					}
					@Override public long getProcessingTime() {
						return context.getProcessingTime();
					}
					@Override public Logger getLogger() {
						return context.getLogger();
					}
				});
				// A null value writes nothing, yet the body is still skipped because a provider
				// was found.
				if (value != null)
					pageContext.getOut().append(value.toString());
				return SKIP_BODY;
			} catch (Exception e) {
				// Failures from the provider or from writing reach the page as a JspException.
				throw new JspException(e);
			}
		}
		
		// Reached only when no provider id equals providerName.
		return EVAL_BODY_INCLUDE;
	}
}
