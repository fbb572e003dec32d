package velverix.ui.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Descriptor of methods that can be used to construct objects using
 * proper constructor as denoted by {@link ConfigConstructor} and pass them
 * to the method.
 * 
 * @param <T> the return type of the construction method
 * 
 */
class ConfigInstantiateDescriptor<T> extends ConfigConstructorDescriptor<T> {

    /** The method to be called **/
    private final Method method;
    
    /** The user provided convertor provider */
    private final XmlConfigConvertorProvider convertorProvider;
    
    /** Object class */
    private final Class<? extends T> clazz;
    
    /** Table of descriptors for tags */
    private Map<String, ConfigAttributeDescriptor<?>> children;

    
    /**
     * Creates a new instance of {@link ConfigInstantiateDescriptor} suitable for deployment of the specified {@code clazz}
     * 
     * @param clazz The class to be deployed
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws IllegalArgumentException if notation on the constructor is wrong
     */
    public ConfigInstantiateDescriptor(Class<? extends T> clazz, XmlConfigConvertorProvider convertorProvider) throws IllegalArgumentException {
        // With a null method, call only constructs the object and passes it to nothing.
        this(null, clazz, convertorProvider);
    }
    
    /**
     * Creates a new instance of {@link ConfigInstantiateDescriptor} suitable for calling
     * the method {@code method} 
     * 
     * @param method The method to be called
     * @param clazz The class whose config constructor is used to create the method argument
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws IllegalArgumentException if notation on the constructor is wrong
     */
    private ConfigInstantiateDescriptor(Method method, Class<? extends T> clazz, XmlConfigConvertorProvider convertorProvider) throws IllegalArgumentException {
        // The annotated constructor is resolved and its arguments checked eagerly, so a bad class
        // annotation fails while the table is being built.
        super(clazz, convertorProvider);
        this.method = method;
        if (method != null)
            method.setAccessible(true);
        this.convertorProvider = convertorProvider;
        this.clazz = clazz;
    }
    
    /**
     * Retrieves instantiations described in the specified class and its superclasses and puts them into {@code table}
     * 
     * <p>
     * If the table already contains a different instantiation with the same name, the {@link IllegalArgumentException} 
     * is thrown.
     * </p>
     * 
     * @param describedClass The class whose annotated methods will be put as instantiations to the {@code table}
     * @param table the table that holds all callables for the described class
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws IllegalArgumentException if notation on any of the methods is wrong or there is
     *          a dual definition of callable for the same name
     */
    public static void putDescribed(Class<?> describedClass, Map<String, ? super ConfigInstantiateDescriptor<?>> table, XmlConfigConvertorProvider convertorProvider) throws IllegalArgumentException {
        for (; describedClass != Object.class; describedClass = describedClass.getSuperclass())
            for (Method method : describedClass.getDeclaredMethods()) {
                ConfigInstantiate configInstantiateAnnotation = method.getAnnotation(ConfigInstantiate.class);
                if (configInstantiateAnnotation == null)
                    continue;
                
                String[] names = configInstantiateAnnotation.tagNames();
                Class<?>[] classes = configInstantiateAnnotation.tagClasses();
                if (names.length != classes.length)
                    throw new IllegalArgumentException("Wrong config annotation of " + method + ": different number of tag names and classes");
                
                for (int i = 0; i < names.length; i++) {
                    ConfigInstantiateDescriptor<?> newDescriptor;
                    try {
                        // This is a raw construction because the tag class is known only as
                        // Class<?>.
                        newDescriptor = new ConfigInstantiateDescriptor(method, classes[i], convertorProvider);
                    } catch(IllegalArgumentException e) {
                        throw new IllegalArgumentException("Wrong config annotation of " + classes[i] + " or " + method + ": " + e.getMessage());
                    }
                    // A tag name reached again through the same method and class maps to an equal
                    // descriptor and is tolerated; a different one under the same name is an
                    // error.
                    Object previous = table.put(names[i], newDescriptor);
                    if (previous != null && !newDescriptor.equals(previous))
                        throw new IllegalArgumentException("Wrong config annotation of " + classes[i] + " or " + method + ": callable for name '" + names[i] + "' already exists");
                }
            }
    }

    @Override
    public T call(Object instance, Attributes attributes) throws InvocationTargetException {
        // The object is always built first, then passed as the single argument to the method on
        // the given instance. The method's return value is discarded.
        T ret = super.call(null, attributes);
        if (method != null)
            try {
                // An exception thrown by the receiving method propagates as
                // InvocationTargetException after the object has already been constructed.
                method.invoke(instance, ret);
            } catch (IllegalAccessException ex) {
                throw new InternalError(); // This should never happen
            } catch (IllegalArgumentException ex) {
                throw new InternalError(); // This should never happen...
            }
        return ret;
    }
    
    /**
     * Constructor or method for specified tag name
     * 
     * @param tagName the tag name
     * @return the constructor or method for specified tag name
     * @throws IllegalArgumentException if the children initialization failed
     */
    public ConfigAttributeDescriptor<?> getChild(String tagName) throws IllegalArgumentException {
        // Children are built lazily on the first lookup because the classes can reference each
        // other. The map is not guarded for concurrent first calls.
        if (children == null) {
            children = new HashMap<>();
            // Call descriptors go in first, so an instantiate tag with the same name as a call tag
            // on a different target throws on the second pass.
            ConfigCallDescriptor.putDescribed(clazz, children, convertorProvider);
            ConfigInstantiateDescriptor.putDescribed(clazz, children, convertorProvider);
        }
        return children.get(tagName);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        @SuppressWarnings("unchecked")
        ConfigInstantiateDescriptor<?> other = (ConfigInstantiateDescriptor<?>)obj;
        // A null method equals only another null method; together with super.equals this requires
        // the same constructor and the same receiving method.
        if (this.method != other.method && (this.method == null || !this.method.equals(other.method)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This mixes the constructor hash with the method hash, consistent with equals; a null
        // method contributes 0.
        return 79 * super.hashCode() + (this.method != null ? this.method.hashCode() : 0);
    }    

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (method != null)
            str.append("call ").append(method.getName()).append('(');
        str.append(super.toString());
        if (method != null)
            str.append(')');
        return str.toString();
    }    

}
