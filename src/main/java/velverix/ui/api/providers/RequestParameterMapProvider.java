/*
 * Returns the current request's whole parameter map, each name mapped to its value array, read
 * from the context on every call; only an optional id is configured.
 */
package velverix.ui.api.providers;

import java.util.Map;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

public class RequestParameterMapProvider implements Provider<Map<String,String[]>> {
	
	/** ID of this provider */
	private final String id;
	
	@ConfigConstructor(attributes = @ConfigAttribute(name = "id"))
	public RequestParameterMapProvider(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public Map<String, String[]> getValue(Context context) throws ProviderException {
		return context.getRequest().getParameterMap();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Class<? extends Map<String, String[]>> getValueClass() {
		// The raw cast is needed because a class literal cannot carry the String and String[] type
		// arguments.
		return (Class)Map.class;
	}
	
	@Override
	public String toString() {
		return "?{...}?";
	}

}
