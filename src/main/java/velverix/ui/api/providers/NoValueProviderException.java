package velverix.ui.api.providers;

import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;

/**
 * Exception indicating that some provider function could not find its value.
 * The provider that requested exception may inspect the type and take some alternative
 * action.
 *
 */
public class NoValueProviderException extends ProviderException {

	/** class serial id for serialization */
	private static final long serialVersionUID = -862609124681734657L;

	/**
	 * Creates a new instance of NoValueProviderException.
	 * @param provider the provider causing this error
	 * @param msg the detail message
	 */
	public NoValueProviderException(Provider<?> provider, String msg) {
		// A distinct subtype lets callers tell a missing value apart from other provider failures
		// and choose a fallback.
		super(provider, msg);
	}

}
