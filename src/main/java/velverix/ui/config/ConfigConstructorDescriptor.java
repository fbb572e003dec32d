package velverix.ui.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.xml.sax.Attributes;

/**
 * Descriptor of constructor that can be used to instantiate them through XML config
 * 
 * 
 */
class ConfigConstructorDescriptor<T> extends ConfigAttributeDescriptor<T> {

    /** The constructor to be called **/
    private final Constructor<? extends T> constructor;
    
    
    /**
     * Creates a new instance of {@link ConfigConstructorDescriptor} suitable for calling the
     * constructor {@code constructor}.
     * 
     * @param constructor The constructor to be called
     * @param configConstructorAnnotation The annotation on this constructor
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws NullPointerException if the constructor or its annotation is null
     */
    protected ConfigConstructorDescriptor(Constructor<? extends T> constructor, ConfigConstructor configConstructorAnnotation, XmlConfigConvertorProvider convertorProvider) throws NullPointerException {
        super(constructor.getParameterTypes(), configConstructorAnnotation.attributes(), convertorProvider);
        this.constructor = constructor;
    }
    
    /**
     * Creates a new instance of {@link ConfigConstructorDescriptor} suitable for calling the
     * constructor {@code constructor}.
     * 
     * @param constructor The constructor to be called
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws NullPointerException if the constructor is null or is not annotated by {@link ConfigConstructor}
     */
    protected ConfigConstructorDescriptor(Constructor<? extends T> constructor, XmlConfigConvertorProvider convertorProvider) throws NullPointerException {
        this(constructor, constructor.getAnnotation(ConfigConstructor.class), convertorProvider);
    }
    
    /**
     * Creates a new instance of {@link ConfigConstructorDescriptor} suitable for calling the
     * constructor {@code clazz}.
     * 
     * <p>
     * The selected constructor must have annotation {@link ConfigConstructor}!
     * </p>
     * 
     * @param clazz The clazz of which constructor will be used
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws IllegalArgumentException if notation on the constructor is wrong
     */
    public ConfigConstructorDescriptor(Class<? extends T> clazz, XmlConfigConvertorProvider convertorProvider) throws IllegalArgumentException {
        this(getDescribedConstructor(clazz), convertorProvider);
    }
    
    /**
     * Returns the public constructor of {@code clazz} annotated by {@link ConfigConstructor}
     * 
     * @param clazz The clazz of which constructor will be used
     * @return the selected constructor
     * @throws IllegalArgumentException if the class is abstract or has no annotated constructor
     */
    public static <T> Constructor<T> getDescribedConstructor(Class<T> clazz) throws IllegalArgumentException {
        // Abstract classes are rejected here, so newInstance cannot fail with
        // InstantiationException for this reason.
        if (Modifier.isAbstract(clazz.getModifiers()))
            throw new IllegalArgumentException("Cannot use XML config constructor on " + clazz + " because it is abstract");
        @SuppressWarnings("unchecked")
        Constructor<T>[] constructors = (Constructor<T>[])clazz.getConstructors();
        for (Constructor<T> constructor : constructors) {
            if (constructor.isAnnotationPresent(ConfigConstructor.class))
                return constructor;
        }
        throw new IllegalArgumentException("XML config constructor for " + clazz + " is missing");
    }

    @Override
    public T call(Object instance, Attributes attributes) throws InvocationTargetException {
        try {
            // Failures inside the constructor surface as InvocationTargetException from
            // newInstance.
            return constructor.newInstance(createArguments(attributes));
        } catch (InstantiationException ex) {
            throw new InternalError(ex.toString()); // This should never happen, because abstract classes are rejected
        } catch (IllegalAccessException ex) {
            throw new InternalError(ex.toString()); // This should never happen, because only public constructors are used
        } catch (IllegalArgumentException ex) {
            throw new InternalError(ex.toString()); // This should never happen...
        }
    }

    @Override
    public int hashCode() {
        return constructor.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equal when both wrap the same constructor. Subclasses add the method through their own
        // equals.
        return constructor.equals(((ConfigConstructorDescriptor)obj).constructor);
    }
    
    @Override
    public String toString() {
        return "new " + constructor.getDeclaringClass().getName() + super.toString();
    }
 

}
