package velverix.ui.api.providers;

import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider that gets a value from a JNDI environment by a name.
 * Note that the set of values this provider returns depends on server settings and the application scope.
 * @param <T> return type of this provider
 *
 */
public class JNDIProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

	/** Actual object used to get values */
	private final InitialContext jndiContext;

	/**
	 * Creates a provider function that looks up a named value from JNDI context.
	 * JNDI context is used to supply values from the application scope or the server
	 * and can again supply the values depending on the environment (IP address, time, user name, etc.)
	 * @param id id of this provider, defaults to null
	 * @param providingClass type of this provider
	 * @throws NamingException if the initial context cannot be obtained
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id"),
		@ConfigAttribute(name = "class", defaultValue = "java.lang.Object"),
	    @ConfigAttribute(name = "scope"),
	    @ConfigAttribute(name = "logLevel"),
	    @ConfigAttribute(name = "timeAttribute")
	})
	public JNDIProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) throws NamingException {
		super(id, providingClass, scope, logLevel, timeAttribute);
		// The initial context is created once and reused for every lookup. If it cannot be
		// obtained, the provider cannot be constructed at all.
		jndiContext = new InitialContext();
	}

	@Override
	protected T getValueNoCache(Context context) throws ProviderException {
		try {
			// The single parameter is evaluated on each uncached call, so the lookup name may
			// differ per context. configFinish guarantees that it is a String.
			return castValue(jndiContext.lookup((String)getParameter(0, context)));
		} catch (NamingException e) {
			// Any naming failure, including an unbound name, is reported as a ProviderException
			// rather than a null value.
			throw new ProviderException(this, e);
		}
	}

	@Override
	public void configFinish() throws Exception {
		// Runs after all parameters are added. Exactly one String-typed parameter must remain.
		if (getParameterCount() != 1 || String.class != getParameterType(0))
			throw new IllegalArgumentException("JNDI provider must have an encapsulated String lookup value");
	}

}
