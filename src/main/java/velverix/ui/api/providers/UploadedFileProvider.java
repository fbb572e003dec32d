package velverix.ui.api.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;

/**
 * Provider of temporarily stored uploaded files.
 *
 * @param <T> type of value returned by the provider
 */
public class UploadedFileProvider<T> implements Provider<T> {

    /** Provider identifier */
    private final String id;
    /** Name of the parameter with uploaded value */
    private final String parameterName;
    /** Flag if file is required to exist (otherwise return null) */
    private final boolean required;
    /** Constructor to instantiate new value from the uploaded file */
    private final Constructor<? extends T> constructor;

    /**
     * Create configuration component.
     * @param id provider identifier
     * @param parameterName name of the parameter (field) in the multi-part request
     * @param required flag if existence of the file is required (if not and the file does not exist, null is returned)
     * @param valueClass type of the returned value; by default {@link File}, but also {@link InputStream} is allowed (or any other class that can be instantiated by {@code File} parameter)
     * @param classLoader class loader that instantiates the value class - ignored
     * @throws IllegalArgumentException if one of the arguments is not correct
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "name", required = true),
        @ConfigAttribute(name = "required", defaultValue = "false"),
        @ConfigAttribute(name = "class", defaultValue = "java.io.File"),
        @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
    })
    public UploadedFileProvider(String id, String parameterName, boolean required, Class<? extends T> valueClass, ClassLoader classLoader) throws IllegalArgumentException {
        this.id = id;
        this.parameterName = parameterName;
        this.required = required;
        // A null constructor marks plain File values, which are returned without instantiation.
        this.constructor = valueClass == File.class ? null : getConstructor(valueClass);
    }

    /**
     * Get constructor from the given class.
     * @param <T> the type of the returned constructor
     * @param valueClass the class for the constructor
     * @return a constructor that can be called with a {@link File} parameter to instantiate the value object
     * @throws IllegalArgumentException if the given class is not supported
     */
    @SuppressWarnings("unchecked")
    private static <T> Constructor<? extends T> getConstructor(Class<? extends T> valueClass) throws IllegalArgumentException {
        try {
            // InputStream is abstract, so FileInputStream is built instead. getValueClass then
            // reports FileInputStream.
            if (valueClass == InputStream.class)
                return (Constructor<? extends T>) FileInputStream.class.getConstructor(File.class);
            // Interfaces also report abstract here. Rejecting them at configuration time avoids an
            // InstantiationException on every request.
            if (Modifier.isAbstract(valueClass.getModifiers()))
                throw new IllegalArgumentException("Uploaded file provider does not support class " + valueClass + ": cannot instantiate abstract class");
            // Only a public constructor taking exactly one File parameter qualifies.
            return valueClass.getConstructor(File.class);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("Uploaded file provider does not support class " + valueClass + ": no public java.io.File constructor is available");
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public T getValue(Context context) throws NoValueProviderException {
        File file = context.getUploadedFile(parameterName);
        // A missing upload is an error only when required is set. Otherwise the value is null.
        if (file == null)
            if (required)
                throw new NoValueProviderException(this, "Uploaded file for parameter '" + parameterName + "' was not found");
            else
                return null;
        if (constructor == null)
            return getValueClass().cast(file);
        try {
            // Each call creates a new object, for example a new FileInputStream that the caller
            // has to close.
            return constructor.newInstance(file);
        } catch (InvocationTargetException e) {
            // Only the cause's text is kept, such as a FileNotFoundException message when the
            // temporary file is gone.
            throw new NoValueProviderException(this, "Cannot create " + getValueClass() + " from " + file + ": " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new InternalError("This should never happen since valueClass is checked in constructor");
        } catch (InstantiationException e) {
            throw new InternalError("This should never happen since valueClass is checked in constructor");
        }
    }

    @Override
    public Class<? extends T> getValueClass() {
        // The unchecked cast holds because a null constructor occurs only for File.
        return constructor == null ? ((Class<T>)File.class) : constructor.getDeclaringClass();
    }

    @Override
    public String toString() {
        // For parameter "photo" this gives "?FILE:photo?".
        return "?FILE:" + parameterName + '?';
    }


}
