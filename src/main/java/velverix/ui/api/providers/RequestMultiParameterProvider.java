package velverix.ui.api.providers;

import velverix.ui.api.Provider;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.ArrayConvertor;
import velverix.ui.conversion.Convertor;
import velverix.ui.conversion.Convertors;

/**
 * Provider that loads multi-value parameters from requests.
 * 
 * @param <T> the type of value to return from this provider
 */
public class RequestMultiParameterProvider<T> extends RequestParameterProvider<Object> {
	
	/** Implementation of the converting function when splitting the array into strings */ 
	private final Convertor<String[], Object> convertor;

	/**
	 * Creates a provider of multi-value parameters.
	 * The value is returned from a multi-value HTTP request parameter of specified name.
	 * In case of a missing parameter, this provider either returns a default value or throws an exception.
	 * In case the parameter is defined or there is a default value, the value is
	 * converted to the provided {@code type} (uses {@link Convertors}.
	 * @param parameterName the name of the parameter
	 * @param required force the parameter to be present
	 * @param defaultValue the default value to return when no parameter is specified
	 * @param defaultValueSplitRegexp a regexp to split the default value to array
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
		@ConfigAttribute(name = "defaultValue"),
		@ConfigAttribute(name = "defaultValueSplitRegexp", defaultValue = "[,;]"),
		@ConfigAttribute(name = "defaultValueProvider", idref = true),
	    @ConfigAttribute(name = "rememberScope"),
		@ConfigAttribute(name = "inconvertibleAsDefault", defaultValue = "false"),
	    @ConfigAttribute(name = "class", defaultValue = "java.lang.String"),
	    @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
	})
	public RequestMultiParameterProvider(
			String id,
			String parameterName,
			boolean required,
			String defaultValue,
			String defaultValueSplitRegexp,
			Provider<? extends T> defaultValueProvider,
			Scope rememberScope,
			boolean isInconvertibleAsDefault,
			Class<? extends T> valueClass,
			ClassLoader classLoader) throws IllegalArgumentException, NoSuchMethodException {
		// Builds an array convertor for valueClass, so every request value becomes one element of
		// the result.
		this(id, parameterName, required, defaultValue, defaultValueSplitRegexp, defaultValueProvider, rememberScope, isInconvertibleAsDefault, Convertors.createArrayStringToTypeConvertor(valueClass, classLoader));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public RequestMultiParameterProvider(
			String id,
			String parameterName,
			boolean required,
			String defaultValue,
			String defaultValueSplitRegexp,
			Provider<? extends T> defaultValueProvider,
			Scope rememberScope,
			boolean isInconvertibleAsDefault,
			ArrayConvertor<String, T> convertor) {
		// emptyAsNotSet is always false here. The default string is split and converted once, at
		// construction. With "[,;]", "a,b;c" gives {"a", "b", "c"}, and an inconvertible default
		// fails at configuration. The superclass gets no convertor; conversion and the value class
		// come from the overrides below.
		super(id, parameterName, required, false, defaultValue == null ? null : convertor.convert(defaultValue.split(defaultValueSplitRegexp)), (Provider)defaultValueProvider, rememberScope, isInconvertibleAsDefault, null);
		// Stored with a raw cast because the superclass is typed as Object.
		this.convertor = (Convertor)convertor;
		if (defaultValueProvider != null && convertor != null && !Convertors.isBoxedAssignableFrom(convertor.getDestinationClass(), defaultValueProvider.getValueClass()))
			throw new IllegalArgumentException("Default value provider " + defaultValueProvider.getValueClass() + " cannot be converted to " + convertor.getDestinationClass());
	}

	@Override
	protected Object convert(String[] params) {
		// Converts all request values, unlike the superclass, which uses only the first.
		return convertor.convert(params);
	}

	@Override
	public Class<?> getValueClass() {
		// Taken from the convertor because the superclass was given none.
		return convertor.getDestinationClass();
	}

}
