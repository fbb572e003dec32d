package velverix.ui.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag that prints errors added to request data with {@link #addError(javax.servlet.http.HttpServletRequest, java.lang.Object)}
 *
 */
public class ErrorTagHandler extends SimpleTagSupport {

    /** Class version id for serialization */
    private static final long serialVersionUID = 1L;

    /** Request attribute name containing the list of errors */
    public static final String ERROR_SUPPLIER_ATTRIBUTE_NAME = ErrorTagHandler.class.getName() + ".errorSupplier";


    /**
     * Adds single error <code>error</code> to all {@code ErrorTagHandler} tags within the current layout.
     * @param request the servlet request where the errors are stored
     * @param error the error to add
     * @throws ClassCastException the object containing the errors is not a {@code List}
     */
    public static void addError(HttpServletRequest request, Object error) throws ClassCastException {
        // Wraps a single error, so a null error is stored as a null entry and printed as "null".
        addErrors(request, Collections.singleton(error));
    }

    /**
     * Adds all errors specified in <code>errors</code> collection to all {@code ErrorTagHandler} tags within the current layout.
     * @param request the servlet request where the errors are stored
     * @param errors the list of errors to add
     * @throws ClassCastException the object containing the errors is not a {@code List}
     */
    public static void addErrors(HttpServletRequest request, Collection<?> errors) throws ClassCastException {
        // Nothing is stored for an empty collection, so the attribute is only created once there
        // is at least one error.
        if (errors == null || errors.isEmpty())
            return;

        // Find current error supplier or create one
        List<Object> list = (List<Object>)request.getAttribute(ERROR_SUPPLIER_ATTRIBUTE_NAME);
        if (list == null) {
            // If no current error supplier exists, create one
            list = new ArrayList<Object>();
            // The list is stored before any error is added, so later calls append to the same
            // object.
            request.setAttribute(ERROR_SUPPLIER_ATTRIBUTE_NAME, list);
        }

        for (Object error : errors) { // Add errors to error supplier
            list.add(error);
        }
    }


    /** Tag header */
    private String tagPrefix;
    /** Tag footer */
    private String tagSuffix;
    /** Error header */
    private String errorPrefix;
    /** Error footer */
    private String errorSuffix;


    /**
     * Sets string written before all errors. If the value is <code>null</code>, or no errors are printed, nothing is written.
     * @param tagPrefix tag prefix, may be <code>null</code>
     */
    public void setTagPrefix(String tagPrefix) {
        this.tagPrefix = tagPrefix;
    }

    /**
     * Sets string written after all errors. If the value is <code>null</code>, or no errors are printed, nothing is written.
     * @param tagSuffix tag suffix, may be <code>null</code>
     */
    public void setTagSuffix(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    /**
     * Sets string written before each error. If the value is <code>null</code>, or no errors are printed, nothing is written.
     * @param errorPrefix error prefix, may be <code>null</code>
     */
    public void setErrorPrefix(String errorPrefix) {
        this.errorPrefix = errorPrefix;
    }

    /**
     * Sets string written after each error. If the value is <code>null</code>, or no errors are printed, nothing is written.
     * @param errorSuffix error suffix, may be <code>null</code>
     */
    public void setErrorSuffix(String errorSuffix) {
        this.errorSuffix = errorSuffix;
    }

    /**
     * Reads the shared list from request scope, so errors added earlier in the same request are
     * printed by every such tag.
     */
    @Override
    public void doTag() throws IOException, ClassCastException {
        // Get all errors from error supplier
        List<Object> errors = (List<Object>)getJspContext().getAttribute(ERROR_SUPPLIER_ATTRIBUTE_NAME, PageContext.REQUEST_SCOPE);
        // With no errors, neither tag prefix nor suffix is written.
        if (errors == null || errors.size() <= 0) // No errors found
            return;

        JspWriter out = getJspContext().getOut();

        // Write tag prefix
        if (tagPrefix != null)
            out.print(tagPrefix);

        // Print each error
        for (Object error : errors) {
            if (errorPrefix != null)
                out.print(errorPrefix);
            // Errors are printed via their string form without escaping.
            out.print(error);
            if (errorSuffix != null)
                out.print(errorSuffix);
        }

        // Write tag suffix
        if (tagSuffix != null)
            out.println(tagSuffix);
    }

}
