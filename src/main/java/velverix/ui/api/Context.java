package velverix.ui.api;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Context interface defines the implicit objects available
 * in the context of the application
 *
 */
public interface Context {



    /**
     * returns the parent of this context (to get the parent values)
     * @return the parent context or <code>null</code> if this is the top-level context
     */
    public Context getParent();

    /**
     * Implementations without a request may throw instead of returning one.
     */
    public HttpServletRequest getRequest();
    public HttpServletResponse getResponse();
    public ServletContext getServletContext();
    public AttributeStorage getAttributeStorage();
    public String[] getRequestParameterValues(String name);
    public File getUploadedFile(String name) throws UnsupportedOperationException;
    public String getPath();
    public String getPathInfo();

    /**
     * The top-level context's action id prefixes session attribute names in Scope.
     */
    public Action getAction();
    public long getProcessingTime();
    public Logger getLogger();
}
