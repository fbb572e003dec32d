package velverix.ui.api.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Switch value provider.
 * This provider provides key-value mapping.
 * The encapsulated value providers are supposed to provide odd values to be switched,
 * the even providers provide keys used in comparison.
 *
 * @param <T> the type of values returned
 */
public class SwitchProvider<S, T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

    /**
     * Value that will be switched.
     */
    private final Provider<? extends S> switchValue;

    /**
     * Cases of this switch.
     */
    private final List<Provider<? extends S>> switchCases;

    /**
     * Create configuration component.
     * @param id provider identifier
     * @param providingClass value class (can be superclass of those in encapsulated providers)
     * @param switchValue provider that provides value to switch
     * @param scope scope of this component
     * @param logLevel log level of this provider
     * @param timeAttribute name of response attribute under which the execution time will be placed
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "value", idref = true, required = true),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public SwitchProvider(String id, Class<? extends T> providingClass, Provider<? extends S> switchValue, Scope scope, Level logLevel, String timeAttribute) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        if (switchValue == null)
            throw new IllegalArgumentException("Switch value provider cannot be null");
        this.switchValue = switchValue;
        // Case keys are stored here, not among the parameters. addProvider alternates between the
        // two lists.
        switchCases = new ArrayList<>();
    }

    @Override
    public void configFinish() throws Exception {
        // With a single value provider and no keys, that value acts as the default and is always
        // returned.
        if (getParameterCount() < 1)
            throw new IllegalArgumentException("Switch provider requires at least one encapsulated provider, but there are none");
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // The switch value is evaluated once. Case keys are evaluated in order and only until the
        // first match. A null value matches a null key.
        S value = switchValue.getValue(context);
        for (int i = 0, count = switchCases.size(); i < count; i++) {
            S caseValue = switchCases.get(i).getValue(context);
            if (
                value == null ? caseValue == null : value.equals(caseValue)
            )
                return castValue(getParameter(i, context));
        }
        // A trailing value provider with no key after it is the default. For providers A, k1, B,
        // k2, C, value k2 gives B and anything else gives C.
        if (getParameterCount() > switchCases.size())
            return castValue(getParameter(switchCases.size(), context));
        throw new NoValueProviderException(this, "No case was specified for '" + value + "' value");
    }

    @Override
    public void addProvider(Provider<?> provider) throws IllegalArgumentException {
        // Providers alternate starting with a value: when there are as many keys as values, the
        // next provider is a value, otherwise it is the key for the last value. Key i therefore
        // belongs to parameter i.
        if (switchCases.size() < getParameterCount()) {
            // Keys must fit the switch value's class, while values must fit the providing class.
            if (!switchValue.getValueClass().isAssignableFrom(provider.getValueClass()))
                throw new IllegalArgumentException("Switch provider even values can only be of " + switchValue.getValueClass() + ", but " + provider.getValueClass() + " was specified");
            switchCases.add((Provider<? extends S>)provider);
        } else {
            if (!isAssignableFrom(provider.getValueClass()))
                throw new IllegalArgumentException("Switch provider odd values can only be of " + getValueClass() + ", but " + provider.getValueClass() + " was specified");
            super.addProvider(provider);
        }
    }

    @Override
    public String toString() {
        return appendParameters(new StringBuilder(super.toString()).append(" gives one of "), ", ").toString();
    }

}
