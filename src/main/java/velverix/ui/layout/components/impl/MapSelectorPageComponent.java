package velverix.ui.layout.components.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import velverix.ui.layout.components.PageComponent;

/**
 * Selector of page components based on a variable value.
 * 
 * 
 */
public class MapSelectorPageComponent implements PageComponent {
    
    /** Name of the variable that provides key for retrieving page component from the pageComponentMap */
    private final String selectorVariableName;
    /** Map of page components where the value of the {@code selectorVariableName} is used for retrieval */
    private final Map<Object, ? extends PageComponent> pageComponentMap;

    /**
     * Creates a selector of page components.
     * @param selectorVariableName name of the variable whose value is used as a key
     *          for retrieving the page component from {@code pageComponentMap}
     * @param pageComponentMap map of page components retrieved by the value of the {@code selectorVariableName} variable
     */
    public MapSelectorPageComponent(String selectorVariableName, Map<Object, ? extends PageComponent> pageComponentMap) {
        this.selectorVariableName = selectorVariableName;
        this.pageComponentMap = pageComponentMap;
    }

    /**
     * Retrieves the page component associated with the given key from the map.
     * @param key the key of the page component to retrieve
     * @param map the map of page components
     * @return the requested page component or null if it was not found
     */
    private PageComponent getPageComponent(Object key, Map<?, ?> map) {
        Object value = map.get(key);
        // Entries that are not page components are treated as absent, so a non-component value in
        // the variables falls through to the map.
        return value != null && value instanceof PageComponent ? (PageComponent)value : null;
    }

    @Override
    public boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
        Object selectorValue = variables.get(selectorVariableName);
        if (selectorValue == null)
            return false;

        // First look for the component in the variables, if nothing is found look into pageComponentMap
        PageComponent pageComponent = getPageComponent(selectorValue, variables);
        if (pageComponent == null)
            pageComponent = getPageComponent(selectorValue, pageComponentMap);
        if (pageComponent == null)
            throw new JspException("No page component was specified for value '" + selectorValue + "'");
        
        return pageComponent.pageComponentWrite(pageContext, variables);
    }

}
