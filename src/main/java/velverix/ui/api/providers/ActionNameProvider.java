package velverix.ui.api.providers;

import velverix.ui.api.Action;
import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Provider that gives the id of the currently executed action.
 *
 */
public class ActionNameProvider implements Provider<String> {
	
	/** ID of this provider */
	private final String id;
	
	/**
	 * Creates a provider of the current action name.
	 * @param id id of this provider, defaults to null
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id")
	})
	public ActionNameProvider(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getValue(Context context) throws NoValueProviderException {
		// Without a current action there is no name to give, so this throws
		// NoValueProviderException instead of returning null. Callers can then tell "no action"
		// apart from a null id.
		Action action = context.getAction();
		if (action == null)
			throw new NoValueProviderException(this, "There is no current action");
		return action.getId();
	}

	@Override
	public Class<String> getValueClass() {
		return String.class;
	}

	@Override
	public String toString() {
		return "?actionName?";
	}

}
