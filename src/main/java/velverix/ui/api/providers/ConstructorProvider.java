package velverix.ui.api.providers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Standard provider that creates an object using its constructor.
 * <p>
 * The configuration XML snippet may look like this:<br />
 * <tt>
 * <code>&lt;create</code> id="<i>idTag</i>" class="com.some.class"&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider1[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider2[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;AnyProvider3[...] /&gt;<br />
 * <code>&nbsp;</code>&lt;ref id="idSomeProvider" /&gt;<br />
 * &lt;/create&gt;
 * </tt>
 * </p>
 * 
 */
public class ConstructorProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {
    //****************** Attribute(s) ******************//
    
    /** Created class */
    private final Class<? extends T> createClass;

    /** Constructor used to create the provided object */
    private Constructor<? extends T> constructor;


    //****************** Constructors ******************//

    /**
     * Creates a new instance of custom provider using standard constructor.
     * 
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param createClass the class that will be allocated and will be returned
     * @param providingClass the class that this provider gives (must be assignable from <code>createClass</code>; if <tt>null</tt>, the <code>createClass</code> is used)
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "asClass"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public ConstructorProvider(String id, Class<? extends T> createClass, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        // The providing class falls back to the created class, and the assignability check below
        // runs against whichever was chosen.
        super(id, (providingClass == null)?createClass:providingClass, scope, logLevel, timeAttribute);
        if (createClass == null)
            throw new IllegalArgumentException("Created class cannot be null");
        if (!getValueClass().isAssignableFrom(createClass))
            throw new IllegalArgumentException("Class " + createClass.getName() + " is not " + getValueClass().getName());
        this.createClass = createClass;
    }

    /**
     * Creates a new instance of custom provider using standard constructor.
     * The allocated class is also used as the class this provider gives.
     *
     * @param id the identifier for this provider (can be <tt>null</tt>)
     * @param providingClass the class that will be allocated and will be returned
     * @param scope the scope to use for caching (can be <tt>null</tt>)
     * @param logLevel the log level to use for providing value (can be <tt>null</tt>)
     * @param timeAttribute the measured time to provide this value is stored in this attribute (can be <tt>null</tt>)
     * @throws IllegalArgumentException if the scope with <code>null</code> id is specified
     */
    public ConstructorProvider(String id, Class<? extends T> providingClass, Scope scope, Level logLevel, String timeAttribute) {
        this(id, providingClass, null, scope, logLevel, timeAttribute);
    }

    @Override
    public void configFinish() throws Exception {
        // Looking the constructor up at configuration end makes a missing constructor fail when
        // the configuration is loaded rather than on first use.
        getConstructor();
    }


    //****************** Parameters manipulation ******************//

    @Override
    public void addProvider(Provider<?> provider) {
        super.addProvider(provider);
        // Adding a parameter changes the parameter types, so the cached constructor is cleared and
        // looked up again.
        constructor = null;
    }

    /**
     * Returns the constructor used to instantiate object of this provider.
     * If the constructor was not found previously, it is determined. 
     * @return the constructor used to instantiate this object
     * @throws NoSuchMethodException if no constructor matches the parameter types
     */
    protected Constructor<? extends T> getConstructor() throws NoSuchMethodException {
        // Only public constructors whose parameter types match exactly the providers' declared
        // value classes are found; subtypes are not matched.
        if (constructor == null)
            constructor = createClass.getConstructor(getParameterTypes());
        return constructor;
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        Object[] params = getParameters(context);

        // Instantiate object
        try {
            return getConstructor().newInstance(params);
        } catch (InvocationTargetException e) {
            // The exception thrown by the constructor itself is passed on instead of the
            // reflection wrapper.
            throw new ProviderException(this, e.getCause());
        } catch (Exception e) {
            throw new ProviderException(this, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(super.toString());
        str.append(" gives new ");
        str.append(createClass.getName());
        str.append('(');
        appendParameters(str, ", ");
        str.append(')');
        return str.toString();
    }

}
