package velverix.ui.api.providers;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Provider that loads path from requests.
 *
 */
public class RequestPathProvider implements Provider<String> {
	
	/** ID of this provider */
	private final String id;
	
	/**
	 * Creates a provider of URL path.
	 * The path is the additional path information of the request URL.
	 * @param id id of this provider, defaults to null
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id")
	})
	public RequestPathProvider(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getValue(Context context) throws NoValueProviderException {
		String param = context.getPathInfo();
		// A missing and an empty path are both treated as no value, so this never returns an empty
		// string. NoValueProviderException lets a caller fall back to an alternative.
		if (param == null || param.length() == 0) {
			throw new NoValueProviderException(this, "There is no additional URL path");
		} else {
			return param;
		}
	}

	@Override
	public Class<String> getValueClass() {
		return String.class;
	}

	@Override
	public String toString() {
		return "?urlPath?";
	}

}
