package velverix.ui.api.providers;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.conversion.Convertors;

/**
 * Provides a list of values. It may be initialized with a list of {@link Provider Provider provider}s.
 * The list of providers may be dynamically updated using the {@link #addProvider(velverix.ui.api.Provider)}, which is typically used
 * from within the configuration process for associating subtags. The provider collects values from all the sources and packs
 * them in a container.
 * 
 * <p>The returned value is always as defined by the configuration {@link #createClass}. The returned value
 *  provider must to have a nullary constructor and be instantiable (not abstract or interface).</p>
 * <p>All the provider sources must provide value assignable to the specified {@link Provider#getValueClass()}</p>
 * @param <V> the type of the component elements
 * @param <T> the type of the list to initialize value for
 *
 */
public class ListProvider<V,T extends Collection<V>> extends AbstractParametrizedProvider<T> {
	
	/** The class used for the return value creation */
	private final Class<? extends T> createClass;
	
	/** Class of the contained elements */
	private final Class<? extends V> componentClass;
	
	/**
	 * Creates a new list provider.
	 * @param id id of this provider, defaults to null
	 * @param createClass a type to create
	 * @param providingClass type of this provider
	 * @param componentClass type of the provided components
	 * @throws IllegalArgumentException if {@code createClass} is abstract or has no nullary constructor,
	 *   or if {@code componentClass} is primitive
	 */
	@SuppressWarnings("unchecked")
	@ConfigConstructor(attributes = {
		@ConfigAttribute(name = "id"),
	    @ConfigAttribute(name = "class", defaultValue = "java.util.ArrayList"),
	    @ConfigAttribute(name = "asClass"),
	    @ConfigAttribute(name = "componentClass", required = true),
	    @ConfigAttribute(name = "scope"),
	    @ConfigAttribute(name = "logLevel"),
	    @ConfigAttribute(name = "timeAttribute")
	})
	public ListProvider(String id, Class<? extends T> createClass, Class<? extends T> providingClass, Class<? extends V> componentClass, Scope scope, Level logLevel, String timeAttribute) throws IllegalArgumentException {
		// Without asClass, the declared value class is the class actually instantiated.
		super(id, providingClass == null ? createClass : providingClass, scope, logLevel, timeAttribute);
		// Abstract classes and interfaces are rejected here, so newInstance in getValueNoCache
		// cannot fail on them later.
		if (Modifier.isAbstract(createClass.getModifiers()))
			throw new IllegalArgumentException("Cannot create instance of " + createClass + ": it is abstract class");
		try {
			// Only a public nullary constructor passes, because getConstructor looks up public
			// constructors only.
			createClass.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot create instance of " + createClass + ": it does not have a nullary constructor");
		}
		// Class.cast on a primitive class fails for every non-null value, so such a component
		// class could never accept an element.
		if (componentClass.isPrimitive())
			throw new IllegalArgumentException("List provider cannot use primitive types as component class");
		this.createClass = createClass;
		this.componentClass = componentClass;
	}
	@Override
	protected T getValueNoCache(Context context) throws ProviderException {
		T ret;
		try {
			// Each uncached evaluation builds a new collection.
			ret = createClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new InternalError("This should never happend - constructor of " + createClass + " is checked");
		} catch (InstantiationException e) {
			throw new InternalError("This should never happend - constructor of " + createClass + " is checked");
		}
		// Elements are added in the order the providers were registered. A Set createClass
		// collapses duplicates.
		for (int i = 0; i < getParameterCount(); i++)
			ret.add(componentClass.cast(getParameter(i, context)));
		return ret;
	}
	
	@Override
	public void addProvider(Provider<?> provider) throws IllegalArgumentException {
		// Primitive value classes are boxed before the check, so an int provider is accepted when
		// componentClass is Integer.
		if (!componentClass.isAssignableFrom(Convertors.wrapPrimitiveType(provider.getValueClass())))
			throw new IllegalArgumentException("List provider can accept only parameters of " + componentClass + ", but " + provider.getValueClass() + " was specified");
		super.addProvider(provider);
	}
	
	@Override
	public String toString() {
		return appendParameters(new StringBuilder(super.toString()).append(" gives list of ["), ", ").append(']').toString();
	}

}
