package velverix.ui.api.providers;

import java.io.File;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider that returns file of special path in application context.
 *
 * @see ServletContext#getRealPath(java.lang.String)
 */
public class ServletContextRealPathProvider extends AbstractParametrizedProvider<File> implements ConfigFinishable {

    /**
     * Create configuration component.
     * @param id provider identifier
     * @param scope scope of this component
     * @param logLevel log level of this provider
     * @param timeAttribute name of response attribute under which the execution time will be placed
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public ServletContextRealPathProvider(String id, Scope scope, Level logLevel, String timeAttribute) {
        super(id, File.class, scope, logLevel, timeAttribute);
    }

    @Override
    protected File getValueNoCache(Context context) throws ProviderException {
        String path = (String)getParameter(0, context);
        // The container returns null when it cannot map the virtual path to a filesystem path, for
        // example when the application runs from an unexpanded archive.
        String realPath = context.getServletContext().getRealPath(path);
        // Unlike the init parameter provider, a missing translation is an error here rather than a
        // null value.
        if (realPath == null)
            throw new NoValueProviderException(this, "Cannot translate " + path + " to servlet real path");
        // The file is not checked for existence.
        return new File(realPath);
    }

    @Override
    public void configFinish() throws Exception {
        // The String cast in getValueNoCache relies on this check.
        if (getParameterCount() != 1 || String.class != getParameterType(0))
            throw new IllegalArgumentException("ServletContext parameter provider must have an encapsulated String name of the parameter");
    }

}
