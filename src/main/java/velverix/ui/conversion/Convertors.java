package velverix.ui.conversion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Static helpers for type conversions and the factory of string {@link Convertor}s.
 */
public abstract class Convertors {

    /**
     * Returns the boxed class for a primitive type; other types pass through unchanged.
     * @param <T> the type of the class
     * @param type the class to wrap
     * @return the boxed class for a primitive type
     */
    public static <T> Class<T> wrapPrimitiveType(Class<T> type) {
        return StringToClassConvertor.wrapPrimitiveType(type);
    }

    /**
     * Tests whether the class {@code to} is assignable from the class {@code from} when both are boxed.
     * @param to the class assigned to
     * @param from the class assigned from
     * @return <code>true</code> if the boxed {@code from} can be assigned to the boxed {@code to}
     */
    public static boolean isBoxedAssignableFrom(Class<?> to, Class<?> from) {
        return wrapPrimitiveType(to).isAssignableFrom(wrapPrimitiveType(from));
    }

    /**
     * Converts the number to the specified number class.
     * @param <T> the type of the result
     * @param number the number to convert
     * @param clazz the class of the result (a number class, its primitive, {@link Number} or {@link Object})
     * @return the converted number
     * @throws InconvertibleValueException if the number cannot be converted to the class
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertNumber(Number number, Class<? extends T> clazz) throws InconvertibleValueException {
        Class<?> boxed = wrapPrimitiveType(clazz);
        // Null passes through, and so does a number already of the target class. Number and Object
        // targets accept every number this way.
        if (number == null || boxed.isInstance(number))
            return (T)number;
        // Narrowing follows the Java primitive casts, e.g. 300 to Byte gives 44 and 3.9 to Integer
        // gives 3. Targets not listed below, such as BigDecimal, throw.
        if (boxed == Integer.class)
            return (T)Integer.valueOf(number.intValue());
        if (boxed == Long.class)
            return (T)Long.valueOf(number.longValue());
        if (boxed == Short.class)
            return (T)Short.valueOf(number.shortValue());
        if (boxed == Byte.class)
            return (T)Byte.valueOf(number.byteValue());
        if (boxed == Double.class)
            return (T)Double.valueOf(number.doubleValue());
        if (boxed == Float.class)
            return (T)Float.valueOf(number.floatValue());
        throw new InconvertibleValueException("Cannot convert number " + number + " to " + clazz.getName());
    }

    /**
     * Creates a convertor from string to the specified class.
     * Strings and their supertypes take the string as is, primitives and their wrappers,
     * classes (using the class loader) and enums are parsed, and any other class is created by
     * its public static {@code valueOf(String)} or {@code parse(String)} method or by its public
     * constructor taking one string.
     *
     * @param <T> the type of the converted values
     * @param clazz the class of the converted values
     * @param classLoader the class loader used for the {@link Class} conversion
     * @return the convertor from string to the specified class
     * @throws NoSuchMethodException if the class cannot be created from a string
     */
    @SuppressWarnings("unchecked")
    public static <T> Convertor<String, T> createStringToTypeConvertor(Class<? extends T> clazz, ClassLoader classLoader) throws NoSuchMethodException {
        // This covers String and its supertypes, such as Object, CharSequence and Serializable. It
        // must come first, or Object would fall through to the constructor lookup.
        if (clazz.isAssignableFrom(String.class))
            return new StringConvertor<T>(clazz) {
                @Override
                protected Object parse(String value) {
                    return value;
                }
            };
        if (clazz == Class.class)
            return (Convertor<String, T>)(Convertor<String, ?>)new StringToClassConvertor(classLoader);
        final Class<?> boxed = wrapPrimitiveType(clazz);
        if (boxed == Boolean.class)
            return new StringConvertor<T>(clazz) {
                @Override
                protected Object parse(String value) {
                    // Only "true" or "false" in any case is accepted, unlike Boolean.valueOf,
                    // which maps any other text to false.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                        throw new IllegalArgumentException("not a boolean");
                    return Boolean.valueOf(value);
                }
            };
        if (boxed == Character.class)
            return new StringConvertor<T>(clazz) {
                @Override
                protected Object parse(String value) {
                    if (value.length() != 1)
                        throw new IllegalArgumentException("not a single character");
                    return value.charAt(0);
                }
            };
        if (boxed.isEnum())
            return new StringConvertor<T>(clazz) {
                @Override
                @SuppressWarnings("rawtypes")
                protected Object parse(String value) {
                    // Matches the constant name exactly and case-sensitively. An unknown name
                    // throws IllegalArgumentException, which convert wraps.
                    return Enum.valueOf((Class)boxed, value);
                }
            };
        // valueOf is tried before parse. The method must be static and return the class or a
        // subtype, e.g. Integer.valueOf(String) for int. A primitive class is looked up through
        // its boxed class.
        for (String methodName : new String[] {"valueOf", "parse"}) {
            try {
                final Method method = boxed.getMethod(methodName, String.class);
                if (Modifier.isStatic(method.getModifiers()) && boxed.isAssignableFrom(method.getReturnType()))
                    return new StringConvertor<T>(clazz) {
                        @Override
                        protected Object parse(String value) throws Exception {
                            return method.invoke(null, value);
                        }
                    };
            } catch (NoSuchMethodException ignore) {
                // try the next way
            }
        }
        // Reached only when no factory method fits. Without a public String constructor, the
        // NoSuchMethodException from this lookup goes to the caller.
        final Constructor<?> constructor = boxed.getConstructor(String.class);
        // Checked after the lookup because an abstract class may declare a public constructor yet
        // cannot be instantiated.
        if (Modifier.isAbstract(boxed.getModifiers()))
            throw new NoSuchMethodException("Cannot create abstract " + boxed.getName() + " from string");
        return new StringConvertor<T>(clazz) {
            @Override
            protected Object parse(String value) throws Exception {
                return constructor.newInstance(value);
            }
        };
    }

    /**
     * Creates a convertor from an array of strings to an array of the specified component class.
     * @param <T> the type of the converted elements
     * @param componentClass the class of the converted elements
     * @param classLoader the class loader used for the {@link Class} conversion
     * @return the convertor from an array of strings to an array
     * @throws NoSuchMethodException if the component class cannot be created from a string
     */
    public static <T> ArrayConvertor<String, T> createArrayStringToTypeConvertor(Class<? extends T> componentClass, ClassLoader classLoader) throws NoSuchMethodException {
        return new ArrayConvertor<String, T>(Convertors.<T>createStringToTypeConvertor(componentClass, classLoader));
    }

    /**
     * Converts the string to the specified class. If {@code splitRegexp} is set, the class
     * must be an array class and the value is split by it, each piece converted to the component class.
     *
     * @param <T> the type of the result
     * @param value the value to convert, <code>null</code> stays <code>null</code>
     * @param splitRegexp the regular expression to split the value into array elements, or <code>null</code>
     * @param valueClass the class of the result
     * @param classLoader the class loader used for the {@link Class} conversion
     * @return the converted value
     * @throws InconvertibleValueException if the value cannot be converted
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertStringToClass(String value, String splitRegexp, Class<? extends T> valueClass, ClassLoader classLoader) throws InconvertibleValueException {
        if (value == null)
            return null;
        try {
            if (splitRegexp == null)
                return Convertors.<T>createStringToTypeConvertor(valueClass, classLoader).convert(value);
            if (!valueClass.isArray())
                throw new InconvertibleValueException("Cannot split value '" + value + "' to " + valueClass.getName() + ", which is not an array");
            // String.split drops trailing empty pieces, so "a,b,," split by "," gives two
            // elements, and an empty value gives one empty element.
            return (T)createArrayStringToTypeConvertor(valueClass.getComponentType(), classLoader).convert(value.split(splitRegexp));
        } catch (NoSuchMethodException e) {
            // The checked lookup failure becomes the unchecked conversion exception, so callers
            // handle one exception type.
            throw new InconvertibleValueException("Cannot convert '" + value + "' to " + valueClass.getName() + ": no conversion from string", e);
        }
    }

    /**
     * Base of the string convertors: wraps every conversion failure into {@link InconvertibleValueException}.
     * @param <T> the type of the converted values
     */
    private abstract static class StringConvertor<T> implements Convertor<String, T> {

        /** The class of the converted values */
        private final Class<? extends T> destinationClass;

        StringConvertor(Class<? extends T> destinationClass) {
            this.destinationClass = destinationClass;
        }

        /**
         * Parses the value.
         * @param value the non-null value
         * @return the parsed value
         * @throws Exception if the value cannot be parsed
         */
        protected abstract Object parse(String value) throws Exception;

        @Override
        @SuppressWarnings("unchecked")
        public T convert(String value) throws InconvertibleValueException {
            // Null stays null without calling parse, so parse implementations never receive null.
            if (value == null)
                return null;
            try {
                return (T)parse(value);
            } catch (Exception e) {
                // Method.invoke and Constructor.newInstance wrap the thrown exception once.
                // Unwrapping shows e.g. the NumberFormatException in the message.
                Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
                throw new InconvertibleValueException("Cannot convert '" + value + "' to " + destinationClass.getName() + ": " + cause, cause);
            }
        }

        @Override
        public Class<? extends T> getDestinationClass() {
            return destinationClass;
        }

        @Override
        public String toString() {
            return "String to " + destinationClass.getName() + " convertor";
        }

    }

}
