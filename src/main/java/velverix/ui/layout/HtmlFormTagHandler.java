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
 * Renders a form with dynamic attributes; parameters become hidden inputs written just before the
 * closing tag.
 */
public class HtmlFormTagHandler extends BodyTagSupport implements DynamicAttributes, HtmlParametricTag {

    /** Class version id for serialization */
    private static final long serialVersionUID = 1L;


    /** Absolute address that should be used as the <i>action</i> attribute of the form */
    private String action;
    /** Method that should be used in the generated form */
    private String method = "get";

    /** Boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the form as a hidden input */
    private boolean transactionIdAdded = true;
    /** A map (name -> value) of hidden input fields printed before the form is closed */
    private Map<String, Object> parameters;
    /** Dynamic attributes - map (name -> value) of attributes for the <tt>form</tt> tag */
    private Map<String, Object> dynamicAttributes;


    /**
     * Returns the address used as the <i>action</i> attribute for this form
     * @return the address used as the <i>action</i> attribute for this form
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the address used as the <i>action</i> attribute for this form
     * @param action the new address used as the <i>action</i> attribute for this form
     */
    public synchronized void setAction(String action) {
        // An empty action is stored as null, which makes doStartTag fail.
        if (Utility.isStringEmpty(action))
            this.action = null;
        else
            this.action = action;
    }

    /**
     * Returns the method used in this form
     * @return the address used as the <i>method</i> attribute for this form
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method used in this form
     * @param method the method used in this form
     */
    public void setMethod(String method) {
        // Any value other than "post", ignoring case, including null, falls back to "get".
        if (method == null || !method.equalsIgnoreCase("post"))
            this.method = "get";
        else
            this.method = "post";
    }

    /**
     * Gets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the form or not.
     * @return the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the form or not
     */
    public boolean isTransactionIdAdded() {
        return transactionIdAdded;
    }

    /**
     * Sets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the form.
     * @param transactionIdAdded the new value of the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the form or not
     */
    public void setTransactionIdAdded(boolean transactionIdAdded) {
        this.transactionIdAdded = transactionIdAdded;
    }

    /**
     * Returns the map of all hidden input parameters
     * @return the map of all hidden input parameters (may be <tt>null</tt> if empty)
     */
    public Map<String, Object> getParamMap() {
        return parameters == null ? null : Collections.unmodifiableMap(parameters);
    }

    /**
     * Sets the map of all hidden input parameters
     * @param parameters the new map of hidden input parameters (may be <tt>null</tt> if empty)
     */
    public void setParamMap(Map<String, Object> parameters) {
        // Merges into this use's parameters, which doEndTag clears; null values remove existing
        // entries.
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

    public void setDynamicAttribute(String uri, String localName, Object value) {
        if (localName == null || localName.length() <= 0)
            return;
        if (dynamicAttributes == null)
            dynamicAttributes = new HashMap<String, Object>();
        // A namespaced attribute is stored under "uri:localName".
        if (uri == null || uri.length() <= 0)
            dynamicAttributes.put(localName, value);
        else // namespaced attribute
            dynamicAttributes.put(uri + ':' + localName, value);
    }

    private void printHiddenInputTag(JspWriter out, String name, Object value) throws IOException {
        // Null values produce no input element, so a missing transaction ID is simply omitted.
        if (value == null)
            return;
        out.print("<input type=\"hidden\"");
        HtmlUtility.printAttribute(out, "name", name);
        HtmlUtility.printAttribute(out, "value", value);
        out.print("/>");
    }

    @Override
    public int doStartTag() throws JspException {
        // The form is not rendered at all without an action.
        if (action == null)
            throw new JspException("Action name must be set");

        JspWriter out = pageContext.getOut();

        try {
            out.print("<form");

            HtmlUtility.printAttribute(out, "action", action);
            HtmlUtility.printAttribute(out, "method", method);

            // Write other dynamic attributes
            HtmlUtility.printAttributes(out, dynamicAttributes);

            out.print(">");

            if (transactionIdAdded) {
                // The transaction ID is only looked up, never created, when the form is printed.
                printHiddenInputTag(out, "transactionId", Functions.getTransactionId((HttpServletRequest)pageContext.getRequest(), false));
            }

            // The body is included directly, so hidden inputs from parameters set during the body
            // can still be written at the end tag.
            return EVAL_BODY_INCLUDE;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    @Override
    public int doEndTag() throws JspException {
        JspWriter out = pageContext.getOut();
        try {
            // Parameters are written at the end so those set by nested content during the body are
            // included.
            if (parameters != null)
                for (Map.Entry<String, Object> entry : parameters.entrySet())
                    printHiddenInputTag(out, entry.getKey(), entry.getValue());

            out.print("</form>");
            // A pooled handler is reused for later uses of the tag.
            parameters = null;
            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

}
