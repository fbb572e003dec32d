package velverix.ui.api.providers;

import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Sequence value provider.
 * All encapsulated providers are evaluated and <em>the value of the last one</em> is returned.
 *
 * @param <T> the type of values returned
 */
public class SequenceProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

    /**
     * Create configuration component.
     * @param id provider identifier
     * @param providingClass value class (can be superclass of those in encapsulated providers)
     * @param scope scope of this component
     * @param logLevel log level of this provider
     * @param timeAttribute name of response attribute under which the execution time will be placed
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public SequenceProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
    }

    /**
     * Checks that there is at least one encapsulated parameter and that the last one can be casted to the value.
     * @throws Exception if the check fails
     */
    @Override
    public void configFinish() throws Exception {
        // The returned value is the last parameter, so an empty sequence has nothing to return.
        if (getParameterCount() < 1)
            throw new IllegalArgumentException("SequenceProvider provider requires at least one encapsulated provider, but there are none");
        // Only the last provider's type matters, because the values of all earlier providers are
        // discarded after evaluation.
        if (!isAssignableFrom(getParameterType(getParameterCount() - 1)))
            throw new IllegalArgumentException("Last value of SequenceProvider must be compatible with " + getValueClass() + " but " + getParameterType(getParameterCount() - 1) + " was specified");
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        Object[] parameters = getParameters(context);
        // Guards instances built without the configFinish check, which would otherwise fail with
        // an array index error.
        if (parameters == null || parameters.length == 0)
            throw new NoValueProviderException(this, "No providers encapsulated (manual configuration without configFinish check?)");
        // With three encapsulated providers, parameters[2] is returned.
        return castValue(parameters[parameters.length - 1]);
    }

    @Override
    public String toString() {
        return appendParameters(new StringBuilder(super.toString()).append(" gives last of "), ", ").toString();
    }

}
