package velverix.ui.api.providers;

import java.io.InputStream;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Resource input stream provider.
 *
 * @see InputStream
 */
public class ResourceStreamProvider extends AbstractProvider<InputStream> {

    /** Path to the resource */
    private final String path;

    /**
     * Create configuration component.
     * @param path the resource path
     * @param id provider identifier
     * @param scope scope of this component
     * @param logLevel log level of this provider
     * @param timeAttribute name of response attribute under which the execution time will be placed
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "path", required = true),
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public ResourceStreamProvider(String path, String id, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        super(id, InputStream.class, scope, logLevel, timeAttribute);
        this.path = path;
    }

    @Override
    protected InputStream getValueNoCache(Context context) throws ProviderException {
        // Resolves the path relative to this class's package unless it starts with '/'. A missing
        // resource yields null, not an exception. Each call opens a new stream, which the caller
        // has to close.
        return getClass().getResourceAsStream(path);
    }

    @Override
    public String toString() {
        // The configured path is quoted so an empty or space-padded path stays visible in logs.
        StringBuilder str = new StringBuilder(super.toString());
        str.append(" returns resource '").append(path).append('\'');
        return str.toString();
    }

}
