package velverix.ui.api.providers;

import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider that takes the first value successfully provided by multiple providers.
 *
 * @param <T> type of values provided by this provider
 */
public class GroupProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

    /** Flag that allows skipping input providers with any exception
     *  as opposed to skipping only the providers that have no value */
    private final boolean catchAnyException;

    /**
     * Creates a provider that searches multiple providers.
     *  Takes the first successfully provided value from the encapsulated providers.
     * @param id the ID of the provider
     * @param providingClass the class to which objects provided by this provider belongs
     * @param catchAnyException flag that allows skipping providers with any exception
     * @param scope the scope in which to get the object
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "catchAnyException", defaultValue = "false"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public GroupProvider(String id, Class<? extends T> providingClass, boolean catchAnyException, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        this.catchAnyException = catchAnyException;
    }

    @Override
    public void configFinish() throws Exception {
        if (getParameterCount() < 1)
            throw new IllegalArgumentException("Group provider requires at least one encapsulated provider, but there are none");
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        int count = getParameterCount();
        ProviderException lastException = null;
        // Providers are tried in the order they were added, and the first one that returns without
        // a ProviderException decides the value. For example, if the first of three has no value,
        // the second one's value is used and the third is never asked.
        for (int i = 0; i < count; i++)
            try {
                return castValue(getParameter(i, context));
            } catch (ProviderException e) {
                // Catch the NoValueProviderException and continue with the next provider
                if (catchAnyException || (e instanceof NoValueProviderException)) {
                    // Only the last skipped exception is kept, and it is rethrown when every
                    // provider fails.
                    lastException = e;
                } else {
                    // Other provider errors stop the search unless catchAnyException is set.
                    // Runtime exceptions are never caught here.
                    throw e;
                }
            }
        if (lastException == null) // this can happen only if zero parameters were added. configFinish should prevent this.
            throw new NoValueProviderException(this, "No providers encapsulated (manual configuration without configFinish check?)");
        throw lastException;
    }

    @Override
    public void addProvider(Provider<?> provider) throws IllegalArgumentException {
        // Every encapsulated provider must yield values of this provider's class, so castValue in
        // getValueNoCache receives a matching type.
        if (!isAssignableFrom(provider.getValueClass()))
            throw new IllegalArgumentException("Group provider can accept only parameters of " + getValueClass() + ", but " + provider.getValueClass() + " was specified");
        super.addProvider(provider);
    }

    @Override
    public String toString() {
        return appendParameters(new StringBuilder(super.toString()).append(" gives first of "), ", ").toString();
    }

}
