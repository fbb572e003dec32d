package velverix.ui;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velverix.ui.api.AttributeStorage;
import velverix.ui.api.actions.GroupActionContext;

/**
 * This is an implementation of the context interface that can be used with
 * this implementation of web GUI.
 *
 */
public class ApplicationContext extends GroupActionContext {
    /** The time when this context was created */
    private final long startTime = System.currentTimeMillis();
    /** Servlet request that induced creating this context */
    private final HttpServletRequest request;
    /** Servlet response of the servlet call */
    private final HttpServletResponse response;
    /** Servlet context for the servlet call */
    private final ServletContext servletContext;

    /**
     * Creates aan application context.
     * @param request request for this context
     * @param response response for this context
     * @param servletContext servlet context
     * @param path the path from application dispatcher root to the request. It should not
     *      start nor end with a '/'.
     * @param applications application registry
     */
    public ApplicationContext(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String path, Map<String, ? extends Application> applications) {
        // The null parent makes this the root of the context chain, which is where
        // getContextApplication stops.
        super(null, "", path, applications);
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        
    }

    public HttpServletRequest getRequest() {
        return request;
    }
    
    public HttpServletResponse getResponse() {
        return response;
    }
    
    public ServletContext getServletContext() {
        return servletContext;
    }
    
    /**
     * Returns all values of the specified request parameter.
     * This is just a wrapper around {@link HttpServletRequest#getParameterValues}.
     * @param name the name of the parameter to be found
     * @return all values of the specified parameter or null if such parameter does not exits
     */
    @Override
    public String[] getRequestParameterValues(String name) {
        return request.getParameterValues(name);
    }

    /**
     * Returns a file with the contents of the uploaded file with the specified parameter name or <code>null</code>.
     * @param name the name of the (upload) parameter to be found
     * @return name of a file with contents of the uploaded file or null
     * @throws UnsupportedOperationException this implementation of servlet context does not support file upload
     */
    @Override
    public File getUploadedFile(String name) throws UnsupportedOperationException {
        // This always throws. The dispatcher uses ApplicationContextWithUpload whenever the upload
        // library can be loaded.
        throw new UnsupportedOperationException("Upload is not supported because the upload support library is not in class path");
    }
    
    /**
     * Call this method to get the application where this context is executed.
     * @return the application where this context is executed
     */
    @Override
    public Application getAction() {
        // This can be null when no application matches the path. processRequest and getLogger both
        // check for that.
        return (Application)super.getAction();
    }

    @Override
    public long getProcessingTime() {
        // Wall-clock milliseconds since this context was created, so a change to the system clock
        // skews the result.
        return System.currentTimeMillis() - startTime;
    }

    @Override
    public AttributeStorage getAttributeStorage() {
        // Returns the whole application, so attributes are shared by every request to it. This is
        // null when no application was resolved.
        return getAction();
    }

    @Override
    public Logger getLogger() {
        Application application = getAction();
        return application == null ? null : application.getLogger();
    }
}
