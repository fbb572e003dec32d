package velverix.ui.api.providers;

import java.util.Locale;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * String formatting provider.
 *
 * @see Formatter
 */
public class StringFormatProvider extends AbstractParametrizedProvider<String> {

    /** Format string (if specified) */
    private final String format;
    /** Format provider component (if specified) */
    private final Provider<String> formatProvider;

    /**
     * Create configuration component.
     * <p>The format must be specified either using the <code>format</code> parameter
     * or using the <code>formatProvider</code> component.</p>
     * @param id provider identifier
     * @param format string format used
     * @param formatProvider provider of the format string
     * @param scope scope of this component
     * @param logLevel log level of this provider
     * @param timeAttribute name of response attribute under which the execution time will be placed
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "format"),
        @ConfigAttribute(name = "formatref", idref = true),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public StringFormatProvider(String id, String format, Provider<String> formatProvider, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
        super(id, String.class, scope, logLevel, timeAttribute);
        // Exactly one of format or formatref must be set, so getValueNoCache can choose between
        // them with a single null test.
        if (format == null && formatProvider == null)
            throw new IllegalArgumentException("Format must be specified either using format or formatref");
        if (format != null && formatProvider != null)
            throw new IllegalArgumentException("Cannot specify both the format and formatref");
        // This is an exact class match, so a provider declared with a wider type such as Object is
        // rejected even if it yields strings.
        if (formatProvider != null && formatProvider.getValueClass()!= String.class)
            throw new IllegalArgumentException("Format provider must return String values");
        this.format = format;
        this.formatProvider = formatProvider;
    }

    @Override
    protected String getValueNoCache(Context context) throws ProviderException {
        // Numbers and dates are formatted for the client's locale. The JVM default is used only
        // when the request gives none.
        Locale locale = context.getRequest().getLocale();
        if (locale == null)
            locale = Locale.getDefault();
        // The format provider is evaluated on each call. Each parameter becomes one format
        // argument: "%s has %d items" with parameters ["cart", 3] gives "cart has 3 items".
        // Mismatched arguments raise IllegalFormatException.
        return String.format(
            locale,
            format == null ? formatProvider.getValue(context) : format,
            getParameters(context)
        );
    }


    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(super.toString()).append(" formats ");
        if (format != null)
            str.append('\'').append(format).append('\'');
        else
            str.append(formatProvider);
        return appendParameters(str.append(" using "), ", ").toString();
    }

}
