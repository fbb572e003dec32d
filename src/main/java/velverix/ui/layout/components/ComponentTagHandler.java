package velverix.ui.layout.components;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

/**
 * Tag handler that outputs the result of the {@link PageComponent} via JSP tag.
 * The component to use is linked with {@link #name} attribute (passed to the
 * {@link PageComponents#getPageComponent} method). The attributes are passed down
 * to {@link PageComponent#pageComponentWrite(javax.servlet.jsp.PageContext, java.util.Map)}.
 * If the component cannot be found or writes nothing, the attributes
 * are set as request variables and the tag body is evaluated.
 */
public class ComponentTagHandler extends BodyTagSupport implements DynamicAttributes {
	private static final long serialVersionUID = 1L;

	/** Name of the component */
	private String name;

	/**
	 * Returns the name of the component to write out.
	 * @return the name of the component
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the component to write out.
	 * @param name the name of the component
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** Dynamic attributes passed to the component */
	private Map<String, Object> dynamicAttributes;

	@Override
	public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
		if (localName != null && localName.length() > 0) {
			if (dynamicAttributes == null)
				dynamicAttributes = new HashMap<String, Object>();
			if (uri != null && !uri.isEmpty())
				dynamicAttributes.put(uri + ':' + localName, value);
			else
				dynamicAttributes.put(localName, value);
		}
	}

	@Override
	public int doStartTag() throws JspException {
		try {
			// A component is found only if something stored it in this request under the same name
			// beforehand.
			PageComponent component = PageComponents.getPageComponent(pageContext.getRequest(), name);
			// Components always receive a writable map even when no dynamic attributes were given.
			if (component != null && component.pageComponentWrite(pageContext, (dynamicAttributes == null) ? new HashMap<String, Object>() : dynamicAttributes))
				return SKIP_BODY;

			// Fallback: attributes become request-scope variables for the body and are not
			// restored afterwards.
			PageComponents.setRequestVariables(pageContext, dynamicAttributes, null);
			return EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException("Error writing component tag output: " + e, e);
		}
	}
}
