package velverix.ui.api.providers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Provider that calls a method using reflection.
 * 
 * @param <T> the type of return value
 *
 */
public class MethodProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

	/**
	 * Supplies the target object; null when a static method is called.
	 */
	private final Provider<?> instanceProvider;
	/**
	 * Class searched for the method: the static class, or the declared value class of the instance
	 * provider.
	 */
	private final Class<?> methodDeclaringClass;
	private final boolean doCast;
	private final String methodName;
	/**
	 * Resolved lazily from the current parameter types and cleared whenever a parameter is added.
	 */
	private Method method;
	
	private final boolean required;
	
	/**
	 * Creates a provider that returns values by calling a method with the encapsulated values as arguments.
	 * 
	 * @param instanceProvider the provider used as "this" object for instance methods (mutually exclusive with {@code static})
	 * @param staticClass the class used for a static method lookup (mutually exclusive with {@code instance})
	 * @param methodName method name
	 * @param required whether the best-match method should be ensured to return a value
	 * @param id the id of the provider
	 * @param providingClass type of this provider
	 * @param doCast the flag to cast the return type of the method provider
	 * @param scope scope of this provider
	 * @param logLevel log level of this provider, defaults to null
	 * @param timeAttribute name of time attribute for this provider, defaults to null
	 * @throws IllegalArgumentException if both or neither of {@code instanceProvider} and {@code staticClass} are set
	 */
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "instance", idref = true),
	    @ConfigAttribute(name = "static"),
	    @ConfigAttribute(name = "method", required = true),
	    @ConfigAttribute(name = "required", defaultValue = "false"),
		@ConfigAttribute(name = "id"),
	    @ConfigAttribute(name = "class", required = true),
		@ConfigAttribute(name = "doCast", defaultValue = "false"),
	    @ConfigAttribute(name = "scope"),
	    @ConfigAttribute(name = "logLevel"),
	    @ConfigAttribute(name = "timeAttribute")
	})
	public MethodProvider(Provider<?> instanceProvider, Class<?> staticClass, String methodName, boolean required, String id, Class<? extends T> providingClass, boolean doCast, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
		super(id, providingClass, scope, logLevel, timeAttribute);
		// Exactly one of instance and static must be given.
		if (instanceProvider == null && staticClass == null || instanceProvider != null && staticClass != null)
			throw new IllegalArgumentException("Method provider must have either instance or static attribute");
		this.instanceProvider = instanceProvider;
		// Instance methods are looked up on the provider's declared value class, not on the
		// runtime class of the returned object.
		this.methodDeclaringClass = instanceProvider == null ? staticClass : instanceProvider.getValueClass();
		this.methodName = methodName;
		this.required = required;
		this.doCast = doCast;
	}
	
	@Override
	public void configFinish() throws Exception {
		// Resolving here, after all parameters are added, makes a missing method fail at
		// configuration time.
		Method m = getMethod();
		// With doCast set, the declared return type is not checked here.
		if (!doCast && !isAssignableFrom(m.getReturnType())) {
			// Check corner case when the method returns void and the returned value is the "this" of the method
			if (m.getReturnType() != void.class || instanceProvider == null || !isAssignableFrom(instanceProvider.getValueClass()))
				throw new IllegalArgumentException("Method provider's selected accessor " + m + " does not return the requested type " + getValueClass());
		}
		// Without an instance the invoke target is null, which only works for a static method.
		if (instanceProvider == null && !Modifier.isStatic(m.getModifiers()))
			throw new IllegalArgumentException("Method provider's selected accessor " + m + " is not static as requested");
	}
	
	@Override
	public void addProvider(Provider<?> provider) {
		super.addProvider(provider);
		method = null; // Reset the method so that the next matching could occur
	}
	
	/**
	 * Returns method for value get, caching the retrieved method object
	 * @return method for value get, caching the retrieved method object
	 * @throws NoSuchMethodException if the specified method could not be found
	 */
	protected Method getMethod() throws NoSuchMethodException {
		if (method == null)
			method = methodDeclaringClass.getMethod(methodName, getParameterTypes());
		return method;
	}

	@Override
	protected T getValueNoCache(Context context) throws ProviderException {
		// The instance is evaluated before the parameters on every call.
		Object instance = instanceProvider != null ? instanceProvider.getValue(context) : null;
		Object[] params = getParameters(context);
		Object value;

		try {
			value = getMethod().invoke(instance, params);
			// Check corner case when the method returns void and the returned value is the "this" of the method
			if (method.getReturnType() == void.class)
				value = instance;
		} catch (InvocationTargetException e) {
			// The invoked method's own exception is unwrapped so the ProviderException carries the
			// real cause.
			throw new ProviderException(this, e.getCause());
		} catch (Exception e) {
			throw new ProviderException(this, e);
		}
		
		// A void method on an instance yields that instance, so required fails only for a null
		// return or a null instance.
		if (value == null && required)
			throw new NoValueProviderException(this, "Requires a value but null was provided");
		
		return castValue(value);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(super.toString());
		str.append(" returns ").append((method != null ? method.getDeclaringClass() : methodDeclaringClass).getName()).append('.');
		str.append(methodName).append('(');
		appendParameters(str, ", ");
		str.append(')');
		return str.toString();
	}
	
}
