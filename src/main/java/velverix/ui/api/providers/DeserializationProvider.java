package velverix.ui.api.providers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * Loads an object from the provided file as its name.
 * 
 * @param <T> type of values provided by this provider
 */
public class DeserializationProvider<T> extends AbstractParametrizedProvider<T> implements ConfigFinishable {

    /** Relative base directory for file (ignored for absolute paths) */
    private final File directory;
    
    /** Class loader for retrieving classes by name during deserialization */
    private final ClassLoader classLoader;
    
    /**
     * Creates a new provider for deserialization.
     * @param id the ID of the provider
     * @param providingClass the class to which objects provided by this provider belongs
     * @param directory the relative path to this directory
     * @param scope the scope in which to get the object
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     * @param classLoader class loader for retrieving classes by name during deserialization
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "class", required = true),
        @ConfigAttribute(name = "directory"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute"),
        @ConfigAttribute(name = "classLoader", defaultValue = "ignored")
    })
    public DeserializationProvider(String id, Class<? extends T> providingClass, File directory, Scope scope, Level logLevel, String timeAttribute, ClassLoader classLoader) {
        super(id, providingClass, scope, logLevel, timeAttribute);
        // A null directory means paths are used as given. A non-null one must be a readable
        // directory at construction time.
        if (directory != null && (!directory.isDirectory() || !directory.canRead()))
            throw new IllegalArgumentException("Directory '" + directory.getAbsolutePath() + "' is not readable");
        this.directory = directory;
        this.classLoader = classLoader;
    }

    @Override
    public void configFinish() throws Exception {
        // Parameters has to be either a File or a String
        if (getParameterCount() != 1)
            throw new IllegalArgumentException("Deserialize provider requires exactly one parameter with the object file, but there are " + getParameterCount() + " actual parameters");
        // Requiring exactly one String or File parameter lets getValueNoCache cast it without
        // testing.
        Class<?> fileParameterClass = getParameterType(0);
        if (fileParameterClass != String.class && !File.class.isAssignableFrom(fileParameterClass))
            throw new IllegalArgumentException("Deserialize provider requires either String or File parameter");
    }

    @Override
    protected T getValueNoCache(Context context) throws ProviderException {
        // Get parameters
        File file;

        // Get the file for deserialization
        try {
            Object fileParameter = getParameter(0, context);
            // A missing file name yields null rather than an error.
            if (fileParameter == null) // if file is not set, return null instead of throwing exception
                return null;
            if (fileParameter instanceof File)
                file = (File)fileParameter;
            else
                file = new File((String)fileParameter);
        } catch (RuntimeException e) {
            // A parameter of another type causes a ClassCastException that ends up here when
            // configFinish was never run.
            throw new ProviderException(this, "Wrong parameters (manual configuration without configFinish check?): " + e);
        }

        // Convert relative path to file (if configured as relative)
        if (directory != null && !file.exists() && !file.isAbsolute())
            file = new File(directory, file.getPath());

        // Deserialize the value
        try {
            // A relative path is resolved against the directory only when it does not exist
            // relative to the working directory. For example, a.bin found in the working directory
            // wins over directory/a.bin.
            FileInputStream fileStream = new FileInputStream(file);
            ObjectInputStream stream;
            try {
                stream = new ObjectInputStreamInternal(fileStream, classLoader, directory);
            } catch (IOException e) {
                // A bad stream header leaves the file to be closed here
                fileStream.close();
                throw e;
            }
            try {
                // The stream is closed in every case. Close errors are ignored so they cannot
                // replace the read result or its exception.
                return castValue(stream.readObject());
            } finally {
                try { stream.close(); } catch (IOException e) {}
            }
        } catch (Exception e) {
            throw new ProviderException(this, e);
        }
    }

    @Override
    public String toString() {        
        StringBuilder str = new StringBuilder(super.toString());
        str.append(" deserializes ");
        
        appendParameters(str, " ");

        return str.toString();
    } 

    /**
     * Internal wrapper for ObjectInputStream to resolve classes with
     *  given classLoader and also provide "file" object replacements.
     */
    private static final class ObjectInputStreamInternal extends ObjectInputStream {
        /** Classloader */
        private final ClassLoader classLoader;
        /** Directory to relocate relative files */
        private final File relocateDir;

        /**
         * Create new ObjectInputStream
         * @param in underlying input stream
         * @param classLoader ClassLoader to resolve classes with in the deserialization
         * @param relocateDir directory to resolve relative files against
         * @throws IOException if the stream header is invalid
         */
        public ObjectInputStreamInternal(InputStream in, ClassLoader classLoader, File relocateDir) throws IOException {
            super(in);
            this.classLoader = classLoader;
            this.relocateDir = relocateDir;
            // Without this flag resolveObject is never called, and relative File objects inside
            // the stream would not be relocated.
            enableResolveObject(true);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // Classes are looked up with the configured loader first, without initializing
                // them. If that loader does not know a class, the default resolution is used.
                return Class.forName(desc.getName(), false, classLoader);
            } catch (ClassNotFoundException ignore) {/* continue below */}
            return super.resolveClass(desc);
        }

        @Override
        protected Object resolveObject(Object obj) throws IOException {
            // Every relative File in the object graph is rebased onto the directory, e.g. data/x
            // becomes directory/data/x. Absolute ones are kept as they are.
            if (obj instanceof File && relocateDir != null && !((File)obj).isAbsolute())
                return new File(relocateDir, ((File)obj).getPath());
            return obj;
        }

    }

}
