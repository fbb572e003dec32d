package velverix.ui.api.providers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import velverix.ui.api.Context;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;

/**
 * About any virtual path to/under a specific directory.
 * Returns instance of {@link File}.
 * Ensures that the requested virtual file is stored under the given directory.
 */
public class DirectoryFileProvider extends AbstractParametrizedProvider<File> implements ConfigFinishable {

    /** Split pattern for extensions */
    protected static final Pattern EXTENSION_SPLIT_PATTERN = Pattern.compile("\\s*[\\s;,:]\\s*");

    /** Absolute canonical path of the image directory */
    private final File directory;

    /** Known extensions to try */
    private final String[] extensions;
    
    /**
     * Constructs a new provider.
     * @param id ID of this method to recall
     * @param directory directory from which files are returned
     * @param extensions standard (final) extensions to try in case of directory configuration
     * @param scope the scope for this provider
     * @param logLevel the log level for this provider
     * @param timeAttribute the name of the time attribute
     * @throws IOException if the parameter cannot be obtained into a canonical name
     */
    @ConfigConstructor( attributes = {
        @ConfigAttribute(name = "id"),
        @ConfigAttribute(name = "dir"),
        @ConfigAttribute(name = "extensions"),
        @ConfigAttribute(name = "scope"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "timeAttribute")
    })
    public DirectoryFileProvider(String id, File directory, Object extensions, Scope scope, Level logLevel, String timeAttribute) throws IOException {
        super(id, File.class, scope, logLevel, timeAttribute);
        // The configured directory is canonicalized once, so the prefix test in getValueNoCache
        // compares canonical forms.
        if (directory == null)
            this.directory = null;
        else
            this.directory = directory.getCanonicalFile();
        // Extensions come as an array or as one string split on whitespace, ';', ',' or ':'. For
        // example, ".jpg, .png" gives ".jpg" and ".png".
        if (extensions == null)
            this.extensions = null;
        else if (extensions instanceof String[])
            this.extensions = (String[])extensions;
        else if (extensions instanceof CharSequence)
            this.extensions = EXTENSION_SPLIT_PATTERN.split((CharSequence)extensions);
        else
            throw new IllegalArgumentException("Extensions parameter must be a string or array of strings");
    }

    @Override
    protected File getValueNoCache(Context context) throws ProviderException {
        try {
            // Without a configured directory, the single File parameter is canonicalized on every
            // call.
            File canonicalImageDir = directory == null ? ((File)getParameter(0, context)).getCanonicalFile() : directory;
            File ret = new File(canonicalImageDir, context.getPathInfo());
            // the resolved file must be the directory itself or lie below it (not in a sibling with the same prefix)
            String canonicalPath = ret.getCanonicalPath();
            String dirPath = canonicalImageDir.getPath();
            // For /data/img the prefix is /data/img/, so /data/img/x is accepted and /data/img2/x
            // is refused. A root directory already ends with a separator and is used unchanged.
            String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            if (!canonicalPath.equals(dirPath) && !canonicalPath.startsWith(dirPrefix))
                throw new ProviderException(this, "Illegal access outside the directory");

            if (extensions != null && !ret.exists()) // extensions have to be checked
                for (String extension : extensions) {
                    // Extensions are appended as given, so they must carry their dot: "photo" with
                    // ".jpg" tries "photo.jpg". They are tried in order, only when the plain path
                    // does not exist, and the first existing one wins.
                    File testExtensionFile =  new File(ret.getPath() + extension);
                    if (testExtensionFile.exists())
                        return testExtensionFile;
                }

            return ret;
        } catch (IOException e) {
            throw new ProviderException(this, e);
        }
    }

    @Override
    public void configFinish() throws Exception {
        // The directory comes either from the dir attribute or from exactly one File argument,
        // never from both.
        if (directory != null) {
            if (getParameterCount() != 0)
                throw new IllegalArgumentException("Directory file provider cannot have directory as attribute and argument");
        } else {
            if ((getParameterCount() != 1) || !File.class.isAssignableFrom(getParameterType(0)))
                throw new IllegalArgumentException("Directory file provider requires file as an argument");
        }
    }

}
