package velverix.ui.api.providers;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * 
 * A wrapper that disables caching of another provider.
 * It may be used to ensure that a fresh value is always evaluated (by deleting
 * the value in the scope and calling {@link #getValue(velverix.ui.api.Context) }).
 * 
 * @param <T> the type of the result to return
 *
 */
public class NoCacheProvider<T> implements Provider<T> {
	
	/** ID of this provider */
	private final String id;
	
	/** Provider of the underlying value */
	private final AbstractProvider<T> provider;
	
	/** If set, only the value is removed from the scope and null is always returned */
	private final boolean deleteOnly;
	
	/**
	 * Creates a new provider that wraps a given provider to ensure values are evaluated at every call.
	 * The cached value of the wrapped provider is removed before its value is requested.
	 * @param id the provider id
	 * @param provider the un-cached provider
	 * @param deleteOnly flag to only remove the cached value
	 * @throws NullPointerException if {@code provider} is null
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id"),
		@ConfigAttribute(name = "provider", required = true, idref = true),
		@ConfigAttribute(name = "deleteOnly", defaultValue = "false")
	})
	public NoCacheProvider(String id, AbstractProvider<T> provider, boolean deleteOnly) throws NullPointerException {
		// Checked here so a missing provider fails at construction instead of on first use.
		if (provider == null)
			throw new NullPointerException();
		this.id = id;
		this.provider = provider;
		this.deleteOnly = deleteOnly;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public T getValue(Context context) throws ProviderException {
		// Drop all cached values
		provider.removeCachedValue(context);
		// The cached value is removed even in deleteOnly mode. In that mode null is always
		// returned, which only invalidates the cache for other readers.
		return deleteOnly ? null : provider.getValue(context);
	}

	@Override
	public Class<? extends T> getValueClass() {
		// Reports the wrapped type, so enclosing providers type-check as if the wrapper were
		// absent.
		return provider.getValueClass();
	}
	
	@Override
	public String toString() {
		return provider.toString();
	}

}
