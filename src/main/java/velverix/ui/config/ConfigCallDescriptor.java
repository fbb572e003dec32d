package velverix.ui.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Descriptor of methods that can be used to call them through XML config.
 * 
 * 
 */
class ConfigCallDescriptor extends ConfigAttributeDescriptor<Void> {

    /** The method to be called **/
    private final Method method;

    /**
     * Creates a new instance of {@link ConfigCallDescriptor} suitable for calling
     * the method {@code method} 
     * 
     * @param method The method to be called
     * @param configCallAnnotation The annotation on this method
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws NullPointerException if the method or its annotation is null
     */
    public ConfigCallDescriptor(Method method, ConfigCall configCallAnnotation, XmlConfigConvertorProvider convertorProvider) throws NullPointerException, IllegalArgumentException {
        super(method.getParameterTypes(), configCallAnnotation.attributes(), convertorProvider);
        this.method = method;
        method.setAccessible(true);
    }
    
    /**
     * Creates a new instance of {@link ConfigCallDescriptor} suitable for calling
     * the method {@code method} 
     * 
     * @param method The method to be called
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws NullPointerException if the method is null or is not annotated by {@link ConfigCall}
     */
    public ConfigCallDescriptor(Method method, XmlConfigConvertorProvider convertorProvider) throws NullPointerException, IllegalArgumentException {
        this(method, method.getAnnotation(ConfigCall.class), convertorProvider);
    }
    
    /**
     * Retrieves callables described in the specified class and its superclasses and puts them into {@code table}
     * 
     * <p>
     * If the table already contains a different callable with the same name, the {@link IllegalArgumentException} 
     * is thrown.
     * </p>
     * 
     * @param describedClass The class whose annotated methods will be put as callables to the {@code table}
     * @param table the table that holds all callables for the described class
     * @param convertorProvider The user provided {@link XmlConfigConvertorProvider}
     * @throws IllegalArgumentException if notation on any of the methods is wrong or there is
     *          a dual definition of callable for the same name
     */
    public static void putDescribed(Class<?> describedClass, Map<String, ? super ConfigCallDescriptor> table, XmlConfigConvertorProvider convertorProvider) throws IllegalArgumentException {
        // The walk goes up the superclass chain to Object, so inherited annotated methods are
        // included. Object itself is skipped, and an interface argument would never reach Object.
        for (; describedClass != Object.class; describedClass = describedClass.getSuperclass())
            for (Method method : describedClass.getDeclaredMethods()) {
                ConfigCall configCallAnnotation = method.getAnnotation(ConfigCall.class);
                if (configCallAnnotation == null)
                    continue;
                ConfigCallDescriptor newDescriptor;
                try {
                    newDescriptor = new ConfigCallDescriptor(method, configCallAnnotation, convertorProvider);
                } catch(IllegalArgumentException e) {
                    throw new IllegalArgumentException("Wrong config annotation of " + method + ": " + e.getMessage());
                }

                // The same method reached again maps to an equal descriptor and is allowed; only a
                // different method under the same tag name is a conflict.
                Object previous = table.put(configCallAnnotation.tagName(), newDescriptor);
                if (previous != null && !newDescriptor.equals(previous))
                    throw new IllegalArgumentException("Wrong config annotation of " + method + ": callable for name '" + configCallAnnotation.tagName()+ "' already exists");
            }
    }
    
    @Override
    public Void call(Object instance, Attributes attributes) throws InvocationTargetException {
        try {
            // Exceptions thrown by the method or by argument conversion propagate as
            // InvocationTargetException.
            method.invoke(instance, createArguments(attributes));
            return null;
        } catch (IllegalAccessException ex) {
            // Annotated methods are made accessible by the constructor, so non-public ones are
            // invoked too.
            throw new InternalError(); // This should never happen
        } catch (IllegalArgumentException ex) {
            throw new InternalError(); // This should never happen...
        }
    }

    @Override
    public int hashCode() {
        // Equality and the hash depend only on the method, which matches the duplicate check in
        // putDescribed.
        return method.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return method.equals(((ConfigCallDescriptor)obj).method);
    }

    @Override
    public String toString() {
        return "call " + method.getName() + super.toString();
    }    

}
