package velverix.ui.api.actions;

import java.io.IOException;
import java.rmi.ServerException;

import javax.servlet.ServletException;

import velverix.ui.api.Context;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.utility.DataSendUtility;

/**
 * Action that sends data obtained as a class resource.
 * The resource path is created from the root path defined in the action
 * followed by the request <em>path-info</em>.
 * Paths containing ".." are rejected.
 */
public class ResourceAction extends AbstractAction {

    /** Path to the resource directory */
    private final String rootPath;
    /** Content type of sent data */
    private final String contentType;

    /**
     * Creates a new instance of ResourceAction with provided id
     * @param id action id to be generated in the context path
     * @param rootPath the path to the resource directory
     * @param contentType content type of the data to be sent
     */
    @ConfigConstructor(attributes={
        @ConfigAttribute(name="id", required=true),
        @ConfigAttribute(name="path", required=true),
        @ConfigAttribute(name="contentType")
    })
    public ResourceAction(String id, String rootPath, String contentType) {
        super(id);
        // This keeps a trailing slash, so root "/static" and path-info "app.js" give
        // "/static/app.js".
        this.rootPath = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        this.contentType = contentType;
    }

    @Override
    public boolean execute(Context context) throws ServletException, IOException {
        String path = context.getPathInfo();
        // A null path-info resolves to the root directory itself.
        if (path == null)
            path = rootPath;
        else
            path = rootPath + path;
        // Any ".." substring is rejected, including names such as "a..b". java.rmi.ServerException
        // is an IOException, so it passes the throws clause.
        if (path.contains(".."))
            throw new ServerException("Unsafe path " + path + " detected, unable to process request");

        // A path starting with "/" is resolved from the classpath root, otherwise relative to this
        // class's package. A missing resource yields a null stream. When no content type is
        // configured, it is derived from the file name.
        DataSendUtility.sendData(getClass().getResourceAsStream(path),
                contentType == null ? DataSendUtility.getFileContentType(path) : contentType, // guess content type from the file name
                context.getResponse());
        return true;
    }

}
