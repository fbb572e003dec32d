package velverix.ui.api.providers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;
import velverix.ui.conversion.Convertors;

/**
 * Provider for creating maps.
 * TODO: maybe force the order of map keys to be inserted BEFORE the corresponding values
 * @param <K> key type
 * @param <V> value type
 *
 */
public class MapProvider<K,V> extends AbstractParametrizedProvider<Map<K,V>> implements ConfigFinishable {
	
	/** Class of the map keys */
	private final Class<? extends K> keyClass;

	/** Class of the map values */
	private final Class<? extends V> valueClass;
	
	/**
	 * Creates a new provider that builds a map from alternating key and value parameters.
	 * @param id id of this provider, defaults to null
	 * @param keyClass class of the map keys
	 * @param valueClass class of the map values
	 * @param scope scope of this provider
	 * @param logLevel log level of this provider
	 * @param timeAttribute name of time attribute for this provider
	 * @throws IllegalArgumentException if {@code keyClass} or {@code valueClass} is null
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id"),
		@ConfigAttribute(name = "keyClass", defaultValue = "java.lang.Object"),
		@ConfigAttribute(name = "valueClass", defaultValue = "java.lang.Object"),
	    @ConfigAttribute(name = "scope"),
	    @ConfigAttribute(name = "logLevel"),
	    @ConfigAttribute(name = "timeAttribute")
	})
	public MapProvider(String id, Class<? extends K> keyClass, Class<? extends V> valueClass, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
		// The value class is always the raw Map; key and value classes are kept separately for the
		// checks below.
		super(id, (Class)Map.class, scope, logLevel, timeAttribute);
		
		if (keyClass == null)
			throw new IllegalArgumentException("Map key class cannot be null");
		if (valueClass == null)
			throw new IllegalArgumentException("Map value class cannot be null");
		
		// Primitives are boxed so that isAssignableFrom and cast work with the wrapper objects the
		// parameters actually yield.
		this.keyClass = Convertors.wrapPrimitiveType(keyClass);
		this.valueClass = Convertors.wrapPrimitiveType(valueClass);
	}

	@Override
	protected Map<K,V> getValueNoCache(Context context) throws ProviderException {
		// Parameters alternate key, value, key, value. With 6 parameters the loop visits i = 1, 3,
		// 5 and puts 3 entries. LinkedHashMap keeps parameter order; a repeated key keeps its
		// first position but takes the later value.
		Map<K,V> ret = new LinkedHashMap<K,V>(getParameterCount() / 2);
		for (int i = 1; i < getParameterCount(); i+=2)
			ret.put(keyClass.cast(getParameter(i - 1, context)), valueClass.cast(getParameter(i, context)));
		return ret;
	}
	
	@Override
	public void addProvider(Provider<?> provider) throws IllegalArgumentException {
		// An even count means the next parameter is a key (positions 0, 2, ...), an odd count
		// means a value.
		if (getParameterCount() % 2 == 0) {
			if (!keyClass.isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass())))
				throw new IllegalArgumentException("Map provider keys must be of " + keyClass + ", but " + provider.getValueClass() + " was specified");
		} else {
			if (!valueClass.isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass())))
				throw new IllegalArgumentException("Map provider values must be of " + valueClass + ", but " + provider.getValueClass() + " was specified");
		}
		super.addProvider(provider);
	}

	@Override
	public void configFinish() throws Exception {
		// An odd count would leave the last key without a value, which getValueNoCache would
		// silently drop.
		if (getParameterCount() % 2 != 0)
			throw new IllegalArgumentException("Map provider is missing a key or a value");
	}

	@Override
	public String toString() {
		return appendParameters(new StringBuilder(super.toString()).append(" gives map<").append(keyClass.getSimpleName()).append(',').append(valueClass.getSimpleName()).append("> of ["), ", ").append(']').toString();
	}

}
