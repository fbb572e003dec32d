package velverix.ui.layout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspContext;

import velverix.ui.api.Context;
import velverix.ui.api.Scope;

/**
 * Functions to be used in JSP
 */
public abstract class Functions {

    /** Context attribute name where the context will be stored */
    public static final String CONTEXT_ATTRIBUTE_NAME = "context";
    
    /**
     * Registers context
     * @param request the HTTP servlet request where to register
     * @param context the context data
     */
    public static void registerContext(HttpServletRequest request, Context context) {
        // Overwrites any context previously registered for this request.
        request.setAttribute(CONTEXT_ATTRIBUTE_NAME, context);
    }

    /**
     * Returns context from servlet request
     * @param request the request where this page is processed
     * @return the context stored in the underlying servlet
     * @throws ClassCastException if the context object in the context is not of correct instance
     */
    public static Context getContext(HttpServletRequest request) throws ClassCastException {
        return request == null ? null : (Context)request.getAttribute(CONTEXT_ATTRIBUTE_NAME);
    }

    /**
     * Returns context from Jsp context
     * @param context the context where this page is processed
     * @return the context stored in the underlying servlet
     * @throws ClassCastException if the context object in the context is not of correct instance
     */
    public static Context getContext(JspContext context) throws ClassCastException {
        // findAttribute searches page, request, session and application scopes in turn, unlike the
        // request-only variant.
        return context == null ? null : (Context)context.findAttribute(CONTEXT_ATTRIBUTE_NAME);
    }

    /**
     * Returns {@link Context#getTransactionId(boolean) transaction ID} from the {@link #getContext(HttpServletRequest) context}
     * @param request the servlet request whose context is searched
     * @param create if <tt>true</tt> then transaction id is created if it does not exist
     * @return the transaction ID from the context of the given servlet request
     * @see Scope#getTransactionId(velverix.ui.api.Context, boolean)
     */
    public static String getTransactionId(HttpServletRequest request, boolean create) {
        // A null request yields a null context passed to Scope.
        return Scope.getTransactionId(getContext(request), create);
    }

    /**
     * Returns {@link #getTransactionId(javax.servlet.http.HttpServletRequest, boolean) transaction ID} from the context
     * @param request the servlet request whose context is searched
     * @return the transaction ID from the context of the given servlet request
     */
    public static String getTransactionId(HttpServletRequest request) {
        return getTransactionId(request, true);
    }

    /**
     * Replaces all substring of this string that match the given regular expresion with the given replacement.
     * @param regex the regular expression to which this string is to be matched
     * @param replacement the string to be substituted for each match
     * @param string the input string where the regular expression will be applied
     * @return The resulting String
     */
    public static String replaceRegexp(String string, String regex, String replacement) {
        // The replacement is interpreted by Matcher rules, so "$" and "\" in it are special; a
        // null string throws.
        return string.replaceAll(regex, replacement);
    }

}
