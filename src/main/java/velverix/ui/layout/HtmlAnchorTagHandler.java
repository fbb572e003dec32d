package velverix.ui.layout;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import velverix.ui.utility.HtmlUtility;
import velverix.ui.utility.Utility;

/**
 * Renders an anchor whose target comes from exactly one of href, format or actionName; with none,
 * only the body is written.
 */
public class HtmlAnchorTagHandler extends BodyTagSupport implements DynamicAttributes, HtmlParametricTag {

    /** Class version id for serialization */
    private static final long serialVersionUID = 1L;


    /** Absolute URL as target link target */
    private String href;
    /** The format pattern with named place holders for the formatting structure */
    private String format;
    /** Action name where the generated URL with parameters. Transaction ID is added implicitly. */
    private String actionName;

    /** Boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>href</i> */
    private boolean transactionIdAdded = true;
    /** A map (name -> value) of URL parameters */
    private Map<String, Object> parameters;
    /** Dynamic attributes - map (name -> value) of attributes for the <tt>a</tt> tag */
    private Map<String, Object> dynamicAttributes;

    /**
     * Returns the absolute URL used as the href link target for this anchor
     * @return the absolute URL used as the href link target for this anchor
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the absolute URL used as the href link target for this anchor
     * @param href the absolute URL used as the href link target for this anchor
     * @exception IllegalArgumentException if there is either <i>format</i> or <i>actionName</i> specified
     */
    public synchronized void setHref(String href) throws IllegalArgumentException {
        // The three target setters are mutually exclusive; an empty value clears the attribute and
        // never throws.
        if (Utility.isStringEmpty(href))
            this.href = null;
        else if (format != null || actionName != null)
            throw new IllegalArgumentException("Cannot set href attribute if there is either format or actionName specified");
        else
            this.href = href;
    }

    /**
     * Gets the format pattern with named place holders for the formatting structure
     * @return the format pattern with named place holders for the formatting structure
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format pattern with named place holders for the formatting structure
     * @param format the format pattern with named place holders for the formatting structure
     * @exception IllegalArgumentException if there is either <i>href</i> or <i>actionName</i> specified
     */
    public synchronized void setFormat(String format) throws IllegalArgumentException {
        if (Utility.isStringEmpty(format))
            this.format = null;
        else if (href != null || actionName != null)
            throw new IllegalArgumentException("Cannot set format attribute if there is either href or actionName specified");
        else
            this.format = format;
    }

    /**
     * Returns the action name where the generated URL with parameters
     * @return the actionName action name where the generated URL with parameters
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * Sets the action name where the generated URL with parameters. Transaction ID is added implicitly.
     * @param actionName action name where the generated URL with parameters
     * @exception IllegalArgumentException if there is either <i>href</i> or <i>format</i> specified
     */
    public synchronized void setActionName(String actionName) throws IllegalArgumentException {
        if (Utility.isStringEmpty(actionName))
            this.actionName = null;
        else if (href != null || format != null)
            throw new IllegalArgumentException("Cannot set actionName attribute if there is either href or format specified");
        else
            this.actionName = actionName;
    }

    /**
     * Gets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>href</i> or not.
     * @return the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>href</i> or not
     */
    public boolean isTransactionIdAdded() {
        return transactionIdAdded;
    }

    /**
     * Sets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>href</i>.
     * @param transactionIdAdded the new value of the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>href</i> or not
     */
    public void setTransactionIdAdded(boolean transactionIdAdded) {
        this.transactionIdAdded = transactionIdAdded;
    }

    /**
     * Returns the map of all URL parameters
     * @return the map of all URL parameters (may be <tt>null</tt> if empty)
     */
    public Map<String, Object> getParamMap() {
        return parameters == null ? null : Collections.unmodifiableMap(parameters);
    }

    /**
     * Sets the map of all URL parameters
     * @param parameters the new map of links parameters (may be <tt>null</tt> if empty)
     */
    public void setParamMap(Map<String, Object> parameters) {
        // Entries are merged into this use's parameters, which doEndTag clears; null values remove
        // keys.
        if (parameters == null || parameters.isEmpty())
            return;
        for (Map.Entry<String, Object> entry : parameters.entrySet())
            setParameter(entry.getKey(), entry.getValue());
    }

    /**
     * Returns a parameter value with a specified name. Null is returned if there is no such parameter.
     * @param name the name of the requested parameter
     * @return The value of the requested parameter or null
     * @see #setParameter(java.lang.String, java.lang.Object)
     */
    @Override
    public Object getParameter(String name) {
        return parameters == null ? null : parameters.get(name);
    }

    /**
     * Sets a parameter value with a specified name.
     * @param name the name of the defined parameter
     * @param value the new value for the parameter (or null if no such parameter should be defined)
     * @see #getParameter(java.lang.String)
     */
    @Override
    public synchronized void setParameter(String name, Object value) {
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        if (value == null)
            parameters.remove(name);
        else
            parameters.put(name, value);
    }

    @Override
    public void setDynamicAttribute(String uri, String localName, Object value) {
        // Attributes without a local name are ignored; a namespaced one is stored as
        // "uri:localName".
        if (localName == null || localName.length() <= 0)
            return;
        if (dynamicAttributes == null)
            dynamicAttributes = new HashMap<String, Object>();
        if (uri == null || uri.length() <= 0)
            dynamicAttributes.put(localName, value);
        else // namespaced attribute
            dynamicAttributes.put(uri + ':' + localName, value);
    }

    @Override
    public int doStartTag() throws JspException {
        // The body is buffered because the anchor start tag can only be written once the link is
        // known in doEndTag.
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        JspWriter out = pageContext.getOut();
        try {
            // Generate link address
            String link = null;
            // Priority follows the exclusivity rules: href, then format, then actionName.
            if (href != null)
                link = href;
            else if (format != null)
                link = HtmlUtility.formatNamedParams(format, parameters);
            else if (actionName != null) {
                // With an action "search" and parameter q=x this starts as "search?" and has the
                // parameters appended.
                StringBuilder linkBuilder = HtmlUtility.appendParameters(new StringBuilder(actionName).append('?'), parameters);
                if (transactionIdAdded)
                    HtmlUtility.appendParameter(linkBuilder, "transactionId", Functions.getTransactionId((HttpServletRequest)pageContext.getRequest(), false));
                link = linkBuilder.toString();
            }

            if (link != null) {
                // Write the anchor start tag
                out.print("<a");
                HtmlUtility.printAttribute(out, "href", link);

                // Write other dynamic attributes
                HtmlUtility.printAttributes(out, dynamicAttributes);

                // Write the content and close the tag
                out.print('>');
                if (bodyContent != null) // null when the tag has an empty body
                    bodyContent.writeOut(out);
                out.print("</a>");
            } else if (bodyContent != null) // No format or href --> link is disabled
                bodyContent.writeOut(out);

            // A pooled handler is reused for later uses of the tag, which start from their own
            // attributes only.
            href = format = actionName = null;
            parameters = null;
            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

}
