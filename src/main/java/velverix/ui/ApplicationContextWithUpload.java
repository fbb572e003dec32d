package velverix.ui;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an implementation of the context interface that can be used with
 * this implementation of web GUI and supports file upload.
 *
 */
public class ApplicationContextWithUpload extends ApplicationContext {
    /** Multipart request parsed from the servlet request, or <code>null</code> for non-multipart requests */
    private final MultipartRequest multipartRequest;

    /**
     * Creates an upload enabled application context.
     * @param request request for this context
     * @param response response for this context
     * @param servletContext servlet context
     * @param path the path from application dispatcher root to the request. It should not
     *      start nor end with a '/'.
     * @param applications application registry
     * @param uploadDir directory to upload the files into
     * @param uploadMaxSize maximal size (in bytes) of the uploaded files
     * @throws IOException if I/O error occurs while storing uploaded files
     */
    public ApplicationContextWithUpload(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String path, Map<String, ? extends Application> applications, String uploadDir, int uploadMaxSize) throws IOException {
        super(request, response, servletContext, path, applications);

        // Only multipart requests are supported
        String contentType=request.getContentType();
        // The prefix is matched case-insensitively, so a value such as "multipart/form-data;
        // boundary=..." is accepted. Every other request keeps the container's parameter handling.
        if (contentType==null || !contentType.toLowerCase().startsWith("multipart/form-data"))
            multipartRequest = null;
        else
            multipartRequest = new MultipartRequest(request, uploadDir, uploadMaxSize);
    }

    /**
     * Returns all values of the specified request parameter.
     * This is just a wrapper around {@link MultipartRequest#getParameterValues}.
     * @param name the name of the parameter to be found.
     * @return all values of the specified parameter or null if such parameter does not exits
     */
    @Override
    public String[] getRequestParameterValues(String name) {
        // For a multipart request the body has already been consumed by MultipartRequest, so
        // parameter values come from its parsed copy instead of the container.
        return multipartRequest!=null ? multipartRequest.getParameterValues(name) : super.getRequestParameterValues(name);
    }

    /**
     * Returns a file with the contents of the uploaded file with the specified parameter name or <code>null</code>.
     * @param name the name of the (upload) parameter to be found
     * @return name of a file with contents of the uploaded file or null if the request is not a multipart request
     */
    @Override
    public File getUploadedFile(String name) throws UnsupportedOperationException {
        // Unlike the parent class, this returns null for a non-multipart request instead of
        // throwing.
        return multipartRequest!=null ? multipartRequest.getFile(name) : null;
    }
    
}
