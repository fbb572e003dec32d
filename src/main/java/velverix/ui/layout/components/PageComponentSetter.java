/*
 * Names a page component and registers itself in the request under that name whenever the context
 * is updated, so later component tags with that name render through it. Rendering either includes
 * the configured page or, when a provider is configured, delegates to the component that the
 * provider variable holds for the request. Either way the tag's variables are first passed through
 * putAllValues. contextUpdate feeds the provider variable that pageComponentWrite later reads.
 */
package velverix.ui.layout.components;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import velverix.ui.api.Context;
import velverix.ui.api.ContextUpdaterException;
import velverix.ui.api.Provider;
import velverix.ui.api.util.ContextAbstractVariable;
import velverix.ui.api.util.ContextProviderVariable;
import velverix.ui.api.util.ContextVariableList;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

public class PageComponentSetter extends ContextVariableList implements PageComponent {

	/**
	 * Name of component to set.
	 */
	private final String componentName;

	/**
	 * The target page to include when rendering.
	 */
	private final String componentPage;

	/**
	 * Provider of components (instead of {@link #componentPage target page}).
	 */
	private final ContextAbstractVariable<? extends PageComponent> componentProviderVariable;

	/**
	 * Per-component variable name, e.g. name "header" gives this class's name followed by
	 * ".header", so setters for different components keep separate provider values.
	 */
	private static final String PROVIDER_VARIABLE_PREFIX = PageComponentSetter.class.getName() + '.';

	/**
	 * Creates a new page component setter.
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "name", required = true),
		@ConfigAttribute(name = "page"),
		@ConfigAttribute(name = "provider", idref = true)
	})
	public PageComponentSetter(String name, String page, Provider<? extends PageComponent> provider) {
		componentName = name;
		componentPage = page;
		// When a provider is given, the page is never used for rendering.
		componentProviderVariable = provider == null ? null : new ContextProviderVariable<>(PROVIDER_VARIABLE_PREFIX + name, provider);
	}

	@Override
	public void contextUpdate(Context context) throws ContextUpdaterException {
		super.contextUpdate(context);
		if (componentProviderVariable != null)
			componentProviderVariable.contextUpdate(context);
		// Registration comes last; a later setter with the same name replaces this one in the
		// request.
		PageComponents.setPageComponent(context.getRequest(), componentName, this);
	}

	@Override
	public boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
		if (componentProviderVariable == null) {
			// includePage always returns true, so the tag skips its body even when the page is
			// null or empty and nothing was included.
			return PageComponents.includePage(componentPage, pageContext, putAllValues(pageContext.getRequest(), variables));
		} else {
			PageComponent pageComponent = componentProviderVariable.getVariableValue(pageContext.getRequest());
			// Returning false makes the component tag set its attributes as request variables and
			// evaluate its own body instead.
			if (pageComponent == null)
				return false;
			return pageComponent.pageComponentWrite(pageContext, putAllValues(pageContext.getRequest(), variables));
		}
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("Set page component '");
		str.append(componentName);
		if (componentProviderVariable == null)
			str.append("' to page '").append(componentPage).append('\'');
		else
			str.append("' via ").append(componentProviderVariable);
		return str.toString();
	}

}
