package velverix.ui.layout.components.impl;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import velverix.ui.api.Context;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.api.actions.ProviderAction;
import velverix.ui.layout.Functions;
import velverix.ui.layout.HtmlImgTagHandler;
import velverix.ui.layout.components.PageComponent;
import velverix.ui.utility.Utility;

/**
 * Page component for writing a URL/URI of an image.
 *
 */
public class ImagePageComponent extends ProviderAction implements PageComponent {

    /**
     * Variable names passed on as URL parameters: every name except those starting with
     * transactionIdAdded, result or nourl_, which the negative lookahead rejects at the start of
     * the name.
     */
    final static Pattern VARIABLE_PARAM_PATTERN = Pattern.compile("(?!transactionIdAdded|result|nourl_)(.*)");
    /**
     * Variables named html_xxx become attributes of the img tag; the group captures the attribute
     * name after the prefix, e.g. html_alt gives alt.
     */
    final static Pattern VARIABLE_ATTR_PATTERN = Pattern.compile("html_(.*)");

    /** Binary data provider (e.g. for {@link java.awt.image.RenderedImage}) - if null, the {@code result} is
     * a URL path of the image to be included */
    private final BinaryDataProvider binaryDataProvider;

    /**
     * Creates page component for writing a URL/URI of an image to HTML page.
     * @param id the id of this presentation's instance (used as prefix for the URL)
     * @param provider the provider that retrieves images to show (image file or an URL or a {@link File} that stores the image)
     * @param contentType the default MIME content type for the image
     * @param errorLevel the level of log message when ProviderException is thrown (or null to not log it at all)
     * @param errorShowTrace if true, stack trace is appended to the log message
     */
    public ImagePageComponent(String id, Provider<?> provider, String contentType, Level errorLevel, boolean errorShowTrace) {
        super(id, provider, contentType, errorLevel, errorShowTrace);
        // Binary mode is chosen by provider type alone, so any BinaryDataProvider makes this
        // component store the result in the flash scope instead of printing it as a URL.
        this.binaryDataProvider = provider instanceof BinaryDataProvider ? (BinaryDataProvider)provider : null;
    }

    /**
     * Creates page component for writing a URL/URI of an image to HTML page.
     * @param id the id of this presentation's instance (used as prefix for the URL)
     * @param imageDir the base directory where images are stored
     * @param contentType the default MIME content type for the image
     * @param errorLevel the level of log message when ProviderException is thrown (or null to not log it at all)
     * @param errorShowTrace if true, stack trace is appended to the log message
     * @throws IOException if the canonical path to the <code>imageDir</code> cannot be computed
     */
    public ImagePageComponent(String id, File imageDir, String contentType, Level errorLevel, boolean errorShowTrace) throws IOException {
        this(id, createImageDirProvider(imageDir), contentType, errorLevel, errorShowTrace);
    }

    /**
     * Creates page component for writing binary data of an image to HTML page.
     * @param id the id of this presentation's instance (used as prefix for URL) and unique key holding the image in {@link Scope#FLASH}.
     * @param contentType the default MIME content type for the image
     * @param errorLevel the level of log message when ProviderException is thrown (or null to not log it at all)
     * @param errorShowTrace if true, stack trace is appended to the log message
     */
    public ImagePageComponent(String id, String contentType, Level errorLevel, boolean errorShowTrace) {
        // The same id is the URL prefix and the prefix of the flash-scope keys, so the image
        // written here is found again when the id's URL is requested.
        this(id, new BinaryDataProvider(id), contentType, errorLevel, errorShowTrace);
    }

    /**
     * Creates page component for writing a URL/URI of an image to HTML page.
     * The binary data are retrieved from the given provider.
     * @param id the id of this presentation's instance (used as prefix for the URL)
     * @param provider the provider that retrieves images to show (image file or an URL or a {@link File} that stores the image)
     */
    public ImagePageComponent(String id, Provider<?> provider) {
        this(id, provider, null, null, true);
    }

    /**
     * Creates page component for writing a URL/URI of an image to HTML page. The input is
     * the relative path to the image stored in the given <code>imageDir</code>.
     * @param id the id of this presentation's instance (used as prefix for the URL)
     * @param imageDir the base directory where images are stored
     * @throws IOException if the canonical path to the <code>imageDir</code> cannot be computed
     */
    public ImagePageComponent(String id, File imageDir) throws IOException {
        this(id, createImageDirProvider(imageDir));
    }

    /**
     * Creates page component for writing binary data of an image to HTML page.
     * @param id the id of this presentation's instance (used as prefix for the URL) and unique key holding the image in {@link Scope#FLASH}.
     */
    public ImagePageComponent(String id) {
        this(id, null, null, true);
    }
    
    /**
     * Provider that resolves the request path info against imageDir and refuses paths that leave
     * it.
     */
    protected static Provider<File> createImageDirProvider(File imageDir) throws IOException {
        // Canonicalized once here so the prefix test below compares two canonical paths; a
        // symlinked or relative imageDir would otherwise never match.
        final File canonicalImageDir = imageDir.getCanonicalFile();
        
        return new Provider<File>() {
            @Override
            public String getId() {
                return null;
            }
            @Override
            public File getValue(Context context) throws ProviderException {
                File ret = new File(canonicalImageDir, context.getPathInfo());
                try {
                    // Canonicalizing the result resolves ".." and symlinks, so a path info like
                    // "/../x" is rejected rather than served from outside the directory.
                    if (!ret.getCanonicalFile().toPath().startsWith(canonicalImageDir.toPath()))
                        throw new ProviderException(this, "Illegal access outside the image dir");
                    return ret;
                } catch (IOException e) {
                    throw new ProviderException(this, e);
                }
            }
            @Override
            public Class<? extends File> getValueClass() {
                return File.class;
            }
        };
    }
    
    /**
     * Stores image data in the flash scope under prefix+UUID and reads it back under prefix+path
     * info.
     */
    private static class BinaryDataProvider implements Provider<Object> {
        private final String prefix;
        
        private BinaryDataProvider(String prefix) {
            this.prefix = prefix;
        }
        
        @Override
        public String getId() {
            return null;
        }
        
        @Override
        public Object getValue(Context context) throws ProviderException {
            // Path info is expected to be the UUID returned by setValue, without a leading slash,
            // because pageComponentWrite joins id and UUID with '/'.
            return Scope.FLASH.get(context, prefix + context.getPathInfo());
        }
        
        @Override
        public Class<? extends Object> getValueClass() {
            return Object.class;
        }

        /** Sets the binary data and returns the unique ID for the {@link #getValue(velverix.ui.api.Context) } method. */
        public String setValue(Context context, Object dataToSet) {
            // A null value yields no key, which makes pageComponentWrite write nothing.
            if (dataToSet == null)
                return null;
            // A random key per write keeps several images rendered with the same prefix from
            // overwriting each other in the flash scope.
            String uuid = UUID.randomUUID().toString();
            Scope.FLASH.set(context, prefix + uuid, dataToSet);
            return uuid;
        }
    }

    @Override
    public final boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
        // A missing result writes nothing and returns false instead of failing.
        Object object = variables.get("result");
        if (object == null)
            return false;
        else
            return pageComponentWrite(pageContext, object, variables);
    }

    /**
     * Do printing the result into writer in pageContext. The variables are used as a map
     * which is able to identify all elements for which will be result passed.
     * @param pageContext page context in which the output will be written
     * @param object the result for the component's id
     * @param variables all defined values associated with the result
     * @return true if the tag write something into page
     * @throws JspException
     * @throws IOException
     */
    protected boolean pageComponentWrite(PageContext pageContext, Object object, Map<String, Object> variables) throws JspException, IOException {
        String imageUrl;
        // In binary mode the "URL" is the flash-scope key, not a path derived from the result.
        if (binaryDataProvider != null)
            imageUrl = binaryDataProvider.setValue(Functions.getContext(pageContext), objectToBinaryData(object));
        else
            imageUrl = objectToUrl(object);

        if ((imageUrl == null) || imageUrl.isEmpty())
            return false;
        // E.g. id "img" and URL "a/b.jpg" give "img/a/b.jpg"; URL "?x=1" gives "img?x=1".
        StringBuilder link = new StringBuilder(getId());
        // Separate the id from a relative image URL
        switch (imageUrl.charAt(0)) {
            case '/':
            case '?':
                break;
            default:
                link.append('/');
        }
        link.append(imageUrl);

        // Write the image tag
        HtmlImgTagHandler.writeImgTag(link, pageContext, Utility.getVariable(variables, "transactionIdAdded", Boolean.class, true) , 
                variables, VARIABLE_PARAM_PATTERN, VARIABLE_ATTR_PATTERN);
        return true;
    }

    /**
     * Return a URL of the given object, which represents a key for the id
     * @param object the result
     * @return a URL of the given object, which represents a key for the id
     */
    protected String objectToUrl(Object object) {
        // The result's toString is turned into a URL path; null gives no URL and so no tag.
        if (object == null)
            return null;
        else
            return Utility.stringToUrlPath(object.toString(), true);
    }
    
    /**
     * Hook for subclasses to convert the result before it is stored; by default the object is
     * stored as is.
     */
    protected Object objectToBinaryData(Object object) {
        return object;
    }

}
