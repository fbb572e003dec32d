package velverix.ui.api.actions;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

import velverix.ui.api.Context;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.utility.Utility;

/**
 * Action that forwards the request to another path.
 * The target path is created from the configured <code>destination</code>
 * followed by the {@link Context#getPathInfo() path-info} of the current request.
 */
public class ForwardAction extends AbstractAction {

    /**
     * Destination path to which this action forwards the request;
     * the path-info of the current request is appended to it.
     */
    private final String destination;

    /**
     * Creates an instance of a forward action.
     * @param id the identifier of this action
     * @param destination the destination path of the forwarding
     */
    @ConfigConstructor(attributes={
        @ConfigAttribute(name="id", required=true),
        @ConfigAttribute(name="destination", required=true)
    })
    public ForwardAction(String id, String destination) {
        super(id);
        // The destination is normalized once here, so execute only has to append the path-info.
        this.destination = Utility.getSeparatedPath(destination);
    }

    @Override
    public boolean execute(Context context) throws ServletException, IOException {
        String path = context.getPathInfo();
        // A null path-info forwards to the destination itself.
        if (path == null)
            path = destination;
        else
            path = destination + path;
        RequestDispatcher requestDispatcher = context.getRequest().getRequestDispatcher(path);
        // Returning false leaves the request unhandled when the container supplies no dispatcher.
        if (requestDispatcher == null)
            return false;
        // After the forward the target owns the response, so the caller must not write to it.
        requestDispatcher.forward(context.getRequest(), context.getResponse());
        return true;
    }

}
