package velverix.ui.conversion;

import java.io.File;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This convertor creates class given its full name.
 * @see Convertor
 */
public class StringToClassConvertor implements Convertor<String, Class> {

    private ClassLoader classLoader;

    /**
     * Creates class convertor with specific class loader.
     * @param classLoader
     *         class loader which should be used for loading class
     */
    public StringToClassConvertor(ClassLoader classLoader) {
        this.setClassLoader(classLoader);
    }

    /**
     * Creates a convertor whose loader reads the given path list split on the platform path
     * separator; a null path falls back to the system class loader.
     */
    public StringToClassConvertor(String classPath) throws IllegalArgumentException {
        this(getClassPathLoader(classPath));
    }

    /**
     * Creates class convertor with default class loader.
     */
    public StringToClassConvertor() {
        this(StringToClassConvertor.class.getClassLoader());
    }

    /**
     * Return cclass loader for given class path
     * 
     * @param classPath
     *          class path to load classes from
     * @return {code java.lang.ClassLoader} for given class path
     * @throws IllegalArgumentException
     *          if the class path specifies a condition that is not possible
     */
    public static ClassLoader getClassPathLoader(String classPath) throws IllegalArgumentException {
        if (classPath == null)
            return null;
        // An element such as "lib/a.jar:classes" on a Unix system becomes two URL entries; empty
        // elements are kept as they are.
        return getClassPathLoader(classPath.split(File.pathSeparator));
    }

    /**
     * Return cclass loader for given directory
     * 
     * @param classDir
     *          directory with classes
     * @return {code java.lang.ClassLoader} for given directory
     * @throws IllegalArgumentException
     *          if the file specifies a condition that is not possible
     */
    public static ClassLoader getClassPathLoader(File classDir) throws IllegalArgumentException {
        if (classDir == null)
            return null;
        // listFiles returns null both for non-directories and for unreadable directories, so the
        // two cases share one error.
        File[] classDirFiles = classDir.listFiles();

        if (classDirFiles == null)
            throw new IllegalArgumentException("Path '" + classDir.getAbsolutePath() + "' is either not directory or not readable");
        
        List<String> classPathElements = new ArrayList<String>(classDirFiles.length + 1);
        // The trailing separator makes URLClassLoader treat the directory itself as a class root
        // rather than as a jar file.
        classPathElements.add(classDir.getAbsolutePath() + File.separatorChar);

        // Only readable files ending in ".jar", in any letter case, are added; subdirectories are
        // not searched.
        for (File file : classDirFiles)
            if (file.canRead() && file.getName().toLowerCase().endsWith(".jar"))
                classPathElements.add(file.getAbsolutePath());

        return getClassPathLoader(classPathElements.toArray(new String[classPathElements.size()]));
    }

    /**
     * Return cclass loader for given class path
     * 
     * @param classPathElements
     *          class path to load classes from
     * @return {code java.lang.ClassLoader} for given class path
     * @throws IllegalArgumentException
     *          if the class path specifies a condition that is not possible
     */
    public static ClassLoader getClassPathLoader(String[] classPathElements) throws IllegalArgumentException {
        if (classPathElements == null)
            return null;
        
        URL[] classpathURLs = new URL[classPathElements.length];
        for (int i = 0; i < classPathElements.length; i++) {
            try {
                // Each element becomes an absolute file URL, resolved against the working directory;
                // an existing directory gets the trailing slash that makes it a class root.
                classpathURLs[i] = new File(classPathElements[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Wrong class path '" + classPathElements[i] + "': " + e.getMessage(), e);
            }
        }
        
        // The convertor's own loader is the parent, so classes visible to this library are found
        // first by parent delegation.
        return new URLClassLoader(classpathURLs, StringToClassConvertor.class.getClassLoader()) {

            @Override
            public String toString() {
                return "URLClassLoader" + Arrays.toString(classPathElements);
            }

        };
    }

    /**
     * Returns actual class loader.
     * @return
     *         actual class loader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Sets given class loader.
     * @param classLoader
     *                      class loader
     */
    public final void setClassLoader(ClassLoader classLoader) {
        // A null loader is replaced by the system loader, so getClassLoader never returns null.
        if (classLoader == null)
            this.classLoader = ClassLoader.getSystemClassLoader();
        else
            this.classLoader = classLoader;
    }

    @Override
    public Class<?> convert(String value) throws InconvertibleValueException {
        if (value == null)
            return null;
        // Array names are resolved recursively, one "[]" at a time; "int[][]" becomes the class of
        // an int[][] via an empty array of int[].
        if (value.endsWith("[]"))
            return java.lang.reflect.Array.newInstance(convert(value.substring(0, value.length() - 2)), 0).getClass();

        // Primitive names are checked before Class.forName, which cannot resolve names like "int".
        Class<?> ret = stringToPrimitiveClass(value);
        if (ret != null)
            return ret;

        try {
            // Classes are initialised on load, so static initialisers run during conversion.
            return Class.forName(value, true, getClassLoader());
        } catch (ClassNotFoundException ignore) {
            // try to find class using default classpath
        }

        try {
            // Second attempt uses the loader of this class, for names the configured loader cannot
            // see.
            return Class.forName(value);
        } catch (ClassNotFoundException e) {
            throw new InconvertibleValueException("Cannot convert string '" + value + "' to class using " + getClassLoader() + ": " + e, e);
        }
    }

    @Override
    public Class<Class> getDestinationClass() {
        return Class.class;
    }

    @Override
    public String toString() {
        return "StringToClass convertor using " + getClassLoader();
    }

    /**
     * Returns the boxed class for a primitive type; non-primitive types, including arrays, pass
     * through unchanged.
     */
    public static <T> Class<T> wrapPrimitiveType(Class<T> type) {
        if (!type.isPrimitive())
            return type;

        if (type == Integer.TYPE)
            return (Class<T>)Integer.class;
        if (type == Long.TYPE)
            return (Class<T>)Long.class;
        if (type == Boolean.TYPE)
            return (Class<T>)Boolean.class;
        if (type == Double.TYPE)
            return (Class<T>)Double.class;
        if (type == Byte.TYPE)
            return (Class<T>)Byte.class;
        if (type == Float.TYPE)
            return (Class<T>)Float.class;
        if (type == Short.TYPE)
            return (Class<T>)Short.class;
        if (type == Character.TYPE)
            return (Class<T>)Character.class;
        if (type == Void.TYPE)
            return (Class<T>)Void.class;
        throw new InternalError("Unknown primitive type");
    }

    /**
     * The name must be non-null and match exactly; returns null for any other name, which callers
     * treat as "not primitive".
     */
    public static Class<?> stringToPrimitiveClass(String primitiveTypeName) {
        if (primitiveTypeName.equals("int"))
            return Integer.TYPE;
        if (primitiveTypeName.equals("long"))
            return Long.TYPE;
        if (primitiveTypeName.equals("boolean"))
            return Boolean.TYPE;
        if (primitiveTypeName.equals("double"))
            return Double.TYPE;
        if (primitiveTypeName.equals("byte"))
            return Byte.TYPE;
        if (primitiveTypeName.equals("float"))
            return Float.TYPE;
        if (primitiveTypeName.equals("short"))
            return Short.TYPE;
        if (primitiveTypeName.equals("char"))
            return Character.TYPE;
        if (primitiveTypeName.equals("void"))
            return Void.TYPE;
        return null;
    }

}
