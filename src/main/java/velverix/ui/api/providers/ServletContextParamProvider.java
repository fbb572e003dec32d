package velverix.ui.api.providers;

import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider that returns init parameter from servlet context.
 *
 * @see ServletContext#getInitParameter(java.lang.String)
 */
public class ServletContextParamProvider extends AbstractParametrizedProvider<String> implements ConfigFinishable {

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
    public ServletContextParamProvider(String id, Scope scope, Level logLevel, String timeAttribute) {
        super(id, String.class, scope, logLevel, timeAttribute);
    }

    @Override
    protected String getValueNoCache(Context context) throws ProviderException {
        // Parameter 0 is the init parameter name, and the cast relies on the configFinish check.
        // An undefined init parameter yields null, which is returned as the value.
        return context.getServletContext().getInitParameter((String)getParameter(0, context));
    }

    @Override
    public void configFinish() throws Exception {
        // Exactly one parameter of exactly String type is required, because getValueNoCache reads
        // only parameter 0 and casts it to String.
        if (getParameterCount() != 1 || String.class != getParameterType(0))
            throw new IllegalArgumentException("ServletContext parameter provider must have an encapsulated String name of the parameter");
    }

}
