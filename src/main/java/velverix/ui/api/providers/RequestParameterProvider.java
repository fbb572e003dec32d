package velverix.ui.api.providers;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.Convertor;
import velverix.ui.conversion.Convertors;
import velverix.ui.conversion.InconvertibleValueException;

/**
 * Provider that loads values from requests.
 *
 * @param <T> the type of value to return from this provider
 */
public class RequestParameterProvider<T> implements Provider<T> {

	/** Prefix of the scope value name for values created by this function */
	private static final String rememberScopeNamePrefix = RequestParameterProvider.class.getName() + '.';
	
	/** ID of this provider */
	private final String id;
	
	/** The HTTP parameter name */
	private final String parameterName;
	
	/** The default value to return when no parameter is specified */
	private final T defaultValue;
	
	/** Alternative default values supplier - used when no parameter is specified instead of the constant {@code defaultValue} */
	private final Provider<? extends T> defaultValueProvider;
	
	/** Force the parameter to be present */
	private final boolean required;
	
	/** Whether empty value should be considered to not be set in the request */
	private final boolean emptyAsNotSet;
	
	/** Optional scope to remember loaded values */
	private final Scope rememberScope;
	
	/** Tread inconvertible values as the {@link #defaultValue} or {@link #defaultValueProvider} */
	private final boolean isInconvertibleAsDefault;
	
	/** Convertor from string to this provider's type */
	private final Convertor<String, T> convertor;
	
	/**
	 * Creates a provider of parameters.
	 * The value is returned from request parameter {@code name}. In case of a missing parameter,
	 * this provider either returns a default value or throws an exception.
	 * In case the parameter is defined or there is a default value, the value is
	 * converted to the provided {@code type} (uses {@link Convertors}.
	 * @param parameterName the name of the parameter
	 * @param required force the parameter to be present
	 * @param emptyAsNotSet treat an empty parameter value as if the parameter was not set
	 * @param defaultValue the default value to return when no parameter is specified
	 * @param defaultValueProvider default value provider - used when no parameter is specified instead of the constant {@code defaultValue}
	 * @param rememberScope eventually remember the value in this scope
	 * @param isInconvertibleAsDefault treat an inconvertible value as a missing parameter value
	 * @param valueClass type to convert the value to
	 * @param id id of this provider, defaults to null
	 * @param classLoader a class loader used for reflective {@code class} loading
	 * @throws IllegalArgumentException if the {@code requered} flag is set and either {@code defaultValue} or {@code defaultValueFunction} is set,
	 *   or if both {@code defaultValue} and {@code defaultValueFunction} are set,
	 *   or if {@code requered} is set and {@code rememberScope} or {@code isInconvertibleAsDefault} is set
	 * @throws NoSuchMethodException if the converter constructor could not be found
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id"),
		@ConfigAttribute(name = "name", required = true),
		@ConfigAttribute(name = "required", defaultValue = "false"),
		@ConfigAttribute(name = "emptyAsNotSet", defaultValue = "false"),
		@ConfigAttribute(name = "defaultValue"),
		@ConfigAttribute(name = "defaultValueProvider", idref = true),
	    @ConfigAttribute(name = "rememberScope"),
		@ConfigAttribute(name = "inconvertibleAsDefault", defaultValue = "false"),
	    @ConfigAttribute(name = "class", defaultValue = "java.lang.String"),
	    @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
	})
	public RequestParameterProvider(
			String id,
			String parameterName,
			boolean required,
			boolean emptyAsNotSet,
			String defaultValue,
			Provider<? extends T> defaultValueProvider,
			Scope rememberScope,
			boolean isInconvertibleAsDefault,
			Class<? extends T> valueClass,
			ClassLoader classLoader) throws IllegalArgumentException, NoSuchMethodException {
		// Resolves a string convertor for valueClass; NoSuchMethodException comes from that
		// lookup.
		this(id, parameterName, required, emptyAsNotSet, defaultValue, defaultValueProvider, rememberScope, isInconvertibleAsDefault, Convertors.createStringToTypeConvertor(valueClass, classLoader));
	}

	private RequestParameterProvider(
			String id,
			String parameterName,
			boolean required,
			boolean emptyAsNotSet,
			String defaultValue,
			Provider<? extends T> defaultValueProvider,
			Scope rememberScope,
			boolean isInconvertibleAsDefault,
			Convertor<String, T> convertor) throws IllegalArgumentException {
		// A string default is converted once here, so an inconvertible default fails at
		// configuration, not per request.
		this(id, parameterName, required, emptyAsNotSet, defaultValue == null ? null : convertor.convert(defaultValue), defaultValueProvider, rememberScope, isInconvertibleAsDefault, convertor);
	}
	
	public RequestParameterProvider(
			String id,
			String parameterName,
			boolean required,
			boolean emptyAsNotSet,
			T defaultValue,
			Provider<? extends T> defaultValueProvider,
			Scope rememberScope,
			boolean isInconvertibleAsDefault,
			Convertor<String, T> convertor) throws IllegalArgumentException {
		this.id = id;
		this.parameterName = parameterName;
		this.required = required;
		this.emptyAsNotSet = emptyAsNotSet;
		this.convertor = convertor;
		// A required parameter never falls back, so any default would be unreachable.
		if (required && (defaultValue != null || defaultValueProvider != null))
			throw new IllegalArgumentException("Cannot set required parameter and default value at the same time");
		// Only one default source is allowed, so the fallback is never ambiguous.
		if (defaultValue != null && defaultValueProvider != null)
			throw new IllegalArgumentException("Cannot set the default value constant and the default value provider at the same time");
		if (defaultValueProvider != null && convertor != null && !Convertors.isBoxedAssignableFrom(convertor.getDestinationClass(), defaultValueProvider.getValueClass()))
			throw new IllegalArgumentException("Default value provider " + defaultValueProvider.getValueClass() + " cannot be converted to " + convertor.getDestinationClass());
		this.defaultValue = defaultValue;
		this.defaultValueProvider = defaultValueProvider;
		// Remembered values are only read when the parameter is missing, which required excludes.
		if (required && rememberScope != null)
			throw new IllegalArgumentException("Cannot set required parameter and remember scope at the same time");
		this.rememberScope = rememberScope;
		// Inconvertible values fall back to a default, which a required parameter cannot have.
		if (required && isInconvertibleAsDefault)
			throw new IllegalArgumentException("Cannot set both the required and the inconvertibleAsDefault parameters at the same time");
		this.isInconvertibleAsDefault = isInconvertibleAsDefault;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public T getValue(Context context) throws ProviderException {
		String[] params = context.getRequestParameterValues(parameterName);
		// Present means at least one value. With emptyAsNotSet, an empty first value counts as
		// absent, so "?q=" falls through to the remembered or default value.
		if (params != null && params.length != 0 && (!emptyAsNotSet || !params[0].isEmpty())) {
			T value;
			try {
				value = convert(params);
			} catch (InconvertibleValueException e) {
				if (!isInconvertibleAsDefault)
					throw new ProviderException(this, e);
				// Inconvertible input takes the default provider or the constant, which may be
				// null.
				value = defaultValueProvider != null ? defaultValueProvider.getValue(context) : defaultValue;
			}
			
			// Both converted and fallback values are stored, overwriting an earlier entry; a null
			// value is stored too.
			if (rememberScope != null)
				rememberScope.set(context, rememberScopeNamePrefix + parameterName, value);
			return value;
		} else if (required) {
			throw new NoValueProviderException(this, "Request parameter '" + parameterName + "' was not found");
		} else {
			if (rememberScope != null) {
				// A value remembered earlier wins over the default; a remembered null falls
				// through to the default.
				T value = rememberScope.providerGet(context, rememberScopeNamePrefix + parameterName, this);
				if (value != null)
					return value;
			}
			// Returns null when neither default source is set.
			return defaultValueProvider != null ? defaultValueProvider.getValue(context) : defaultValue;
		}
	}

	/**
	 * Converts the parameter value from string to the required type.
	 * @param params array of string values of this parameters
	 * @return the converted value
	 * @throws InconvertibleValueException intentionally thrown when the conversion is not possible
	 */
	protected T convert(String[] params) throws InconvertibleValueException {
		// Only the first value is used; further values are ignored unless a subclass overrides
		// this.
		return convertor.convert(params[0]);
	}
	
	@Override
	public Class<? extends T> getValueClass() {
		return convertor.getDestinationClass();
	}

	@Override
	public String toString() {
		return '?' + parameterName + '?';
	}

}
