package velverix.ui.utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspWriter;

/**
 * Utility methods for writing HTML tags and links.
 */
public abstract class HtmlUtility {

    /** Pattern of a named parameter in a format: <code>{name}</code> */
    private static final Pattern namedParamPattern = Pattern.compile("\\{([^{}]*)\\}");

    /**
     * Escapes the HTML special characters (&amp;, &lt;, &gt; and &quot;).
     * @param text the text to escape
     * @return the escaped text
     */
    private static String escape(String text) {
        // "&" must be replaced first, or the ampersands added for the other entities would be
        // escaped again, e.g. to "&amp;lt;". Single quotes are kept, which suits the double-quoted
        // attributes written below.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Encodes the text for use in URL in UTF-8.
     * @param text the text to encode
     * @return the encoded text
     */
    private static String urlEncode(Object text) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+". A null value is encoded as
            // the text "null".
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(e.toString()); // UTF-8 is always supported
        }
    }

    /**
     * Writes the attribute <code> name="value"</code> with the value escaped; nothing for a <code>null</code> value.
     * @param out the writer
     * @param name the attribute name
     * @param value the attribute value
     * @throws IOException if an I/O error occurs
     */
    public static void printAttribute(JspWriter out, String name, Object value) throws IOException {
        if (value == null)
            return;
        out.print(' ');
        out.print(name);
        out.print("=\"");
        out.print(escape(value.toString()));
        out.print('"');
    }

    /**
     * Writes all the attributes from the map.
     * @param out the writer
     * @param attributes the attributes, can be <code>null</code>
     * @throws IOException if an I/O error occurs
     */
    public static void printAttributes(JspWriter out, Map<String, ?> attributes) throws IOException {
        if (attributes == null)
            return;
        for (Map.Entry<String, ?> attribute : attributes.entrySet())
            printAttribute(out, attribute.getKey(), attribute.getValue());
    }

    /**
     * Appends the URL parameter <code>name=value</code>; nothing for a <code>null</code> value.
     * @param url the URL to append to
     * @param name the parameter name
     * @param value the parameter value
     * @return the same URL builder
     */
    public static StringBuilder appendParameter(StringBuilder url, String name, Object value) {
        if (value == null)
            return url;
        // Starts the query with "?" if there is none. It adds "&" only when the URL does not
        // already end with "?" or "&". E.g. "a" becomes "a?x=1", then "a?x=1&y=2", and "a?"
        // becomes "a?x=1".
        if (url.indexOf("?") == -1)
            url.append('?');
        else if (url.charAt(url.length() - 1) != '?' && url.charAt(url.length() - 1) != '&')
            url.append('&');
        return url.append(urlEncode(name)).append('=').append(urlEncode(value));
    }

    /**
     * Appends all the URL parameters from the map.
     * @param url the URL to append to
     * @param parameters the parameters, can be <code>null</code>
     * @return the same URL builder
     */
    public static StringBuilder appendParameters(StringBuilder url, Map<String, ?> parameters) {
        if (parameters != null)
            for (Map.Entry<String, ?> parameter : parameters.entrySet())
                appendParameter(url, parameter.getKey(), parameter.getValue());
        return url;
    }

    /**
     * Replaces each <code>{name}</code> in the format by the URL-encoded value of that parameter,
     * by an empty string where there is none.
     * @param format the format
     * @param parameters the parameters, can be <code>null</code>
     * @return the formatted string
     */
    public static String formatNamedParams(String format, Map<String, ?> parameters) {
        // Braces are excluded inside the name, so "{{a}}" matches only the inner "{a}" and gives
        // "{" + value + "}". An empty "{}" looks up the name "".
        Matcher matcher = namedParamPattern.matcher(format);
        StringBuffer ret = new StringBuffer();
        while (matcher.find()) {
            Object value = parameters == null ? null : parameters.get(matcher.group(1));
            // appendReplacement reads "$" and "\" as group references; quoting keeps the encoded
            // value literal.
            matcher.appendReplacement(ret, value == null ? "" : Matcher.quoteReplacement(urlEncode(value)));
        }
        return matcher.appendTail(ret).toString();
    }

    /**
     * Converts the object to an array of items: an array or a collection gives its elements,
     * a string its comma-separated parts and any other object a one-element array.
     * @param object the object to convert
     * @return the array of items or <code>null</code> for a <code>null</code> object
     */
    public static Object[] convertToArray(Object object) {
        if (object == null)
            return null;
        if (object instanceof Collection)
            return ((Collection<?>)object).toArray();
        if (object instanceof String) {
            // Trailing empty pieces are dropped, so "a, b," gives ["a", "b"], while "" gives one
            // empty item.
            String[] items = ((String)object).split(",");
            for (int i = 0; i < items.length; i++)
                items[i] = items[i].trim();
            return items;
        }
        // Checked after Collection and String, so only other non-array objects are wrapped.
        if (!object.getClass().isArray())
            return new Object[] {object};
        // Array.get also reads primitive arrays, boxing each element, e.g. int[] {1, 2} gives
        // Integer 1 and 2. An Object[] is copied rather than returned.
        Object[] items = new Object[Array.getLength(object)];
        for (int i = 0; i < items.length; i++)
            items[i] = Array.get(object, i);
        return items;
    }

}
