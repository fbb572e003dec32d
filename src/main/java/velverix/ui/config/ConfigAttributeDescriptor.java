package velverix.ui.config;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import velverix.ui.conversion.Convertor;

import org.xml.sax.Attributes;

/**
 * Represents an XML config callable descriptor.
 * 
 * This class provides a mechanism for <i>calling</i> 
 * either of the following:
 *  <ul>
 *      <li>a <u>constructor</u></li>
 *      <li>an <u>instance method</u></li>
 *  </ul>
 * with arguments converted from the attributes of an XML tag.
 * 
 * On configuration errors (like wrong method parameter type) {@link IllegalArgumentException}s are thrown,
 * while errors during the argument creation are reported by {@link InvocationTargetException}.
 * 
 * 
 * @param <T> return type of {@link #call(java.lang.Object, org.xml.sax.Attributes) call}
 * @see ConfigCall
 * 
 * 
 */
abstract class ConfigAttributeDescriptor<T> {

    /** The types-specific {@link Convertor}s suitable for each parameter of the constructor **/
    private final Convertor<String, ?>[] argumentConvertors;

    /** Arguments to be fetched from the XML tag attributes **/
    private final ConfigAttribute[] arguments;

    /**
     * Creates a new instance of {@link ConfigAttributeDescriptor}
     * 
     * @param argumentTypes class types of each argument (passed to the constructor or method)
     * @param arguments the {@code ConfigAttribute} annotations
     * @param convertorProvider the provider of {@link Convertor}s
     * 
     * @throws NullPointerException if any of the parameters is null
     * @throws IllegalArgumentException if the argument cannot be instantiated (e.g. int argument without any default value)
     * @throws IllegalArgumentException if there are different number of {@code ConfigAttribute} annotations
     *            than number of parameters for this constructor or the method
     */
    protected ConfigAttributeDescriptor(Class<?>[] argumentTypes, ConfigAttribute[] arguments, XmlConfigConvertorProvider convertorProvider) throws NullPointerException, IllegalArgumentException {
        // Each constructor or method parameter needs exactly one ConfigAttribute, matched by
        // position.
        if (arguments.length != argumentTypes.length)
            throw new IllegalArgumentException("XML config provides different number of arguments " + argumentsToString(arguments));

        // Cloned so that later changes to the annotation array handed in cannot affect this
        // descriptor.
        this.arguments = arguments.clone();
        this.argumentConvertors = new Convertor[argumentTypes.length];
        for (int i = 0; i < argumentTypes.length; i++)
            try {                   
                // An idref attribute gets the provider's idref convertor whatever the parameter
                // type, and the primitive default check is skipped.
                if (arguments[i].idref())
                    argumentConvertors[i] = convertorProvider.getIdRefConvertor(argumentTypes[i]);
                else
                    if (argumentTypes[i].isPrimitive() && !arguments[i].required() && arguments[i].defaultValue().equals(""))
                        throw new IllegalArgumentException("Primitive type argument must either have a default value or the required flag set");
                    else
                        argumentConvertors[i] = convertorProvider.getConvertor(argumentTypes[i]);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("Invalid " + argumentTypes[i] + " for XML config");
            }
    }

    /**
     * Returns an array of arguments for the constructor or a method.
     * If anything goes wrong the exception is encapsulated into {@link  InvocationTargetException}.
     * 
     * @param attributes XML attributes of the tag
     * @return an array of arguments for the constructor or a method
     * @throws InvocationTargetException if there was a problem with the argument
     */
    protected Object[] createArguments(Attributes attributes) throws InvocationTargetException {
        try {
            Object[] args = new Object[arguments.length];

            // These are all attribute names present on the tag; each one used by an argument is
            // removed below, and whatever is left over is unknown.
            Set<String> names = new HashSet<>(attributes.getLength());
            for (int i = 0; i < attributes.getLength(); i++)
                names.add(attributes.getQName(i));                

            for (int i = 0; i < args.length; i++) {
                String value = attributes.getValue(arguments[i].name());
                names.remove(arguments[i].name());

                if (value == null) {
                    if (arguments[i].required())
                        throw new IllegalArgumentException("Argument '" + arguments[i].name() + "' is required");
                    // Try getting the default value
                    value = arguments[i].defaultValue();
                    // An empty default means no default, so the argument stays null. This is why
                    // an empty attribute default cannot express an empty string.
                    if (value.length() == 0)
                        value = null;
                }
                if (value != null) {
                    // An explicitly given empty attribute value is still converted; only defaults
                    // treat "" as absent.
                    args[i] = argumentConvertors[i].convert(value);
                }
            }

            // Unknown attributes are an error rather than being ignored, so typos in the config
            // fail loudly.
            if (!names.isEmpty()) // some attributes do not belong to any argument
                throw new IllegalArgumentException("Unknown attribute(s) " + names);

            // Return the arguments
            return args;
        } catch (RuntimeException e) {
            // Runtime failures, including the required and unknown checks above, reach the caller
            // as InvocationTargetException, as the class contract states.
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Returns an object from calling a constructor of the method. The method argument <tt>instance</tt> does the same
     * as in the case of {@link java.lang.reflect.Method#invoke(java.lang.Object, java.lang.Object[]) }.
     * 
     * @param instance instance to be used as "this" in the case of calling a method, should be {@code null} for constructors
     * @param attributes attributes from the method call
     * @return value returned by the call
     * @throws InvocationTargetException if anything goes wrong
     */
    public abstract T call(Object instance, Attributes attributes) throws InvocationTargetException;

    /**
     * Returns a textual representation of the list of arguments
     * @param arguments the arguments to describe
     * @return a textual representation of the list of arguments
     */
    protected static StringBuilder argumentsToString(ConfigAttribute[] arguments) {
        StringBuilder str = new StringBuilder("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0)
                str.append(',');
            str.append(arguments[i].name());
        }
        return str.append(')');
    }    

    @Override
    public String toString() {
        return argumentsToString(arguments).toString();
    }

    
}
