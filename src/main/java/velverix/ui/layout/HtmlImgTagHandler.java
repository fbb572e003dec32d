package velverix.ui.layout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;

import velverix.ui.utility.HtmlUtility;
import velverix.ui.utility.Utility;

/**
 * Renders a self-closing img tag from either src or a format; the body is buffered and discarded.
 */
public class HtmlImgTagHandler extends BodyTagSupport implements DynamicAttributes, HtmlParametricTag {

    /** Class version id for serialization */
    private static final long serialVersionUID = 1L;


    /** Absolute URL as target link target */
    private String src;
    /** The format pattern with named place holders for the formatting structure */
    private String format;

    /** Boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>src</i> */
    private boolean transactionIdAdded = true;
    /** A map (name -> value) of URL parameters */
    private Map<String, Object> parameters;
    /** Dynamic attributes - map (name -> value) of attributes for the <tt>img</tt> tag */
    private Map<String, Object> dynamicAttributes;

    /**
     * Returns the absolute URL used as the src link target for this image
     * @return the absolute URL used as the src link target for this image
     */
    public String getSrc() {
        return src;
    }

    /**
     * Sets the absolute URL used as the src link target for this image
     * @param src the absolute URL used as the src link target for this image
     * @exception IllegalArgumentException if there is <i>format</i> specified
     */
    public synchronized void setSrc(String src) throws IllegalArgumentException {
        // src and format are mutually exclusive; an empty value clears the attribute.
        if (Utility.isStringEmpty(src))
            this.src = null;
        else if (format != null)
            throw new IllegalArgumentException("Cannot set src attribute if there is format specified");
        else
            this.src = src;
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
     * @exception IllegalArgumentException if there is src specified
     */
    public synchronized void setFormat(String format) throws IllegalArgumentException {
        if (Utility.isStringEmpty(format))
            this.format = null;
        else if (src != null)
            throw new IllegalArgumentException("Cannot set format attribute if there is src specified");
        else
            this.format = format;
    }

    /**
     * Gets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>src</i> or not.
     * @return the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>src</i> or not
     */
    public boolean isTransactionIdAdded() {
        return transactionIdAdded;
    }

    /**
     * Sets boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>src</i>.
     * @param transactionIdAdded the new value of the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the <i>src</i> or not
     */
    public void setTransactionIdAdded(boolean transactionIdAdded) {
        this.transactionIdAdded = transactionIdAdded;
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
        if (localName == null || localName.length() <= 0)
            return;
        if (dynamicAttributes == null)
            dynamicAttributes = new HashMap<String, Object>();
        if (uri == null || uri.length() <= 0)
            dynamicAttributes.put(localName, value);
        else // namespaced attribute
            dynamicAttributes.put(uri + ':' + localName, value);
    }

    /**
     * Generates &lt;img&gt; tag on the <pre>out</pre> writer with the given {@code link} and {@code pageContext}
     * 
     * @param link
     *            the link address to show in &lt;img&gt; tag
     * @param pageContext
     *            the current page context
     * @param transactionIdAdded
     *            the boolean flag indicating whether {@link Context#getTransactionId(boolean) transaction ID} will be added to the
     *            <i>src</i> or not
     * @param variables
     *            the dynamic attributes for the &lt;img&gt; tag
     * @param paramPattern
     *            additional image parameters defined as the dynamic attributes. If a dynamic attribute name matches this pattern and the
     *            <i>attrPattern</i> does not match, it is treated as an image parameter.
     * @param attrPattern
     *            the pattern for the variables to be included in the &lt;img&gt; tag.
     * @throws IOException
     *             if an I/O error occurs
     */
    public static void writeImgTag(StringBuilder link, PageContext pageContext, boolean transactionIdAdded, Map<String, Object> variables,
            Pattern paramPattern, Pattern attrPattern) throws IOException {
        // With neither src nor format set, no tag is written at all.
        if (link == null)
            return;

        if (transactionIdAdded)
            link = HtmlUtility.appendParameter(link, "transactionId", Functions.getTransactionId((HttpServletRequest) pageContext.getRequest(), false));

        // Write the img start tag
        JspWriter out = pageContext.getOut();
        out.write("<img");

        // Append dynamic variables to the image
        if (variables != null) {
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                Matcher attrMatcher;
                // A name matching attrPattern becomes an attribute named by its first group, or
                // the whole name if the pattern has no groups.
                if (attrPattern != null && (attrMatcher = attrPattern.matcher(variable.getKey())).matches())
                    HtmlUtility.printAttribute(out, attrMatcher.groupCount() > 0 ? attrMatcher.group(1) : attrMatcher.group(), variable.getValue());
                else {
                    Matcher paramMatcher;
                    // Names not taken as attributes but matching paramPattern are appended to the
                    // src URL in place; others are dropped.
                    if (paramPattern != null && (paramMatcher = paramPattern.matcher(variable.getKey())).matches())
                        HtmlUtility.appendParameter(link, paramMatcher.groupCount() > 0 ? paramMatcher.group(1) : paramMatcher.group(), variable.getValue());
                }
            }
        }

        // Write link to the src attribute
        HtmlUtility.printAttribute(out, "src", link);

        // Close the tag
        out.write("/>");
    }

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        // Generate link
        StringBuilder link = null;
        if (src != null)
            link = new StringBuilder(src);
        else if (format != null)
            link = new StringBuilder(HtmlUtility.formatNamedParams(format, parameters));

        try {
            // Write img tag
            writeImgTag(link, pageContext, transactionIdAdded, dynamicAttributes, null, Pattern.compile(".*"));
            // A pooled handler is reused for later uses of the tag.
            src = format = null;
            parameters = null;
            // The buffered body is never written, so content between the tags is not output.
            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

}
