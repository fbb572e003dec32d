package velverix.ui.layout.components.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import velverix.ui.layout.components.PageComponent;
import velverix.ui.layout.components.PageComponents;

/**
 * Page component that includes another page.
 * 
 */
public class IncludePageComponent implements PageComponent {
    
    /** Page name to include */
    private final String page;

    /**
     * Creates a page component that includes the given page.
     * @param page page name to include
     */
    public IncludePageComponent(String page) {
        this.page = page;
    }

    @Override
    public boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
        // A null page name makes this component write nothing.
        if (page == null)
            return false;
        return PageComponents.includePage(page, pageContext, variables);
    }
    
}
