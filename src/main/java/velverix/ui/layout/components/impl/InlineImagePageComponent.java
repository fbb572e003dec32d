package velverix.ui.layout.components.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.providers.NoValueProviderException;
import velverix.ui.layout.Functions;
import velverix.ui.layout.HtmlImgTagHandler;
import velverix.ui.layout.components.PageComponent;
import velverix.ui.utility.FileUtility;

import java.util.Base64;

/**
 * Page component for writing a binary data of an image to a HTML page
 * using <a href="http://en.wikipedia.org/wiki/Base64#Data_URI_scheme">Data URI scheme</a>.
 * The default <code>contentType</code> must explicitly denote {@code image/}!
 *
 */
public class InlineImagePageComponent implements PageComponent {
    /** Data provider for binary data */
    private final Provider<?> binaryDataProvider;
    /** MIME content type for the image */
    private final String contentType;

    /**
     * Creates page component for writing a binary data of an image to HTML page.
     * The binary data are retrieved from the given provider and {@code contentType}.
     * If none of the binary data provider or {@code contentType} is specified in the
     * constructor, they must be set in variables {@code result}, resp. {@code contentType}.
     * 
     * @param binaryDataProvider the provider that retrieves binary data of an image to show
     * @param contentType the default MIME content type for the image or null to let it specify in the variables
     */
    public InlineImagePageComponent(Provider<?> binaryDataProvider, String contentType) {
        this.binaryDataProvider = binaryDataProvider;
        // A null or empty content type falls back to image/jpeg, so the data URI always has a
        // type.
        this.contentType = contentType != null && !contentType.isEmpty() ? contentType : "image/jpeg";
    }

    /**
     * Same as {@link #InlineImagePageComponent(velverix.ui.api.Provider, java.lang.String)}
     * with {@code null} <code>contentType</code>.
     * @param binaryDataProvider the provider that retrieves binary data of an image to show
     */
    public InlineImagePageComponent(Provider<?> binaryDataProvider) {
        this(binaryDataProvider, null);
    }

    /**
     * Same as {@link #InlineImagePageComponent(velverix.ui.api.Provider, java.lang.String)}
     * with {@code null} data provider.
     * The binary data are assumed to be in variable {@code result}.
     */
    public InlineImagePageComponent() {
        this(null);
    }

    /**
     * Write binary data of an image to output.
     * @param pageContext page context in which the output will be written
     * @param variables all defined values associated with the result's id
     * @return true if the tag write something into page
     * @throws JspException
     * @throws IOException
     */
    @Override
    public final boolean pageComponentWrite(PageContext pageContext, Map<String, Object> variables) throws JspException, IOException {
        // Retrieve binary data
        Object object = variables.get("result");
        // A result in the variables takes precedence over the provider.
        if (object == null) {
            if (binaryDataProvider == null)
                return false;
            try {
                object = binaryDataProvider.getValue(Functions.getContext(pageContext));
            } catch (NoValueProviderException e) {
                return false;
            } catch (ProviderException e) {
                throw new JspException("Cannot retrieve binary data: " + e.getMessage(), e);
            }
        }
        if (object == null)
            return false;
        
        // Retrieve content type
        Object dataContentType = variables.get("contentType");
        // A per-call contentType variable overrides the constructor's type.
        if (dataContentType == null)
            dataContentType = this.contentType;

        // Generate the data URI
        final StringBuilder data = new StringBuilder();
        // The object is turned into a byte stream; the finally block closes it even if encoding
        // fails.
        InputStream objectStream = FileUtility.objectToStream(object);
        try {
            data.append("data:").append(dataContentType).append(";base64,");
            // Encode the stream as Base64
            OutputStream encoder = Base64.getEncoder().wrap(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // Base64 output is ASCII, so each byte maps directly to one char.
                    data.append((char)b);
                }
            });
            byte[] buffer = new byte[4096];
            for (int length; (length = objectStream.read(buffer)) != -1; )
                encoder.write(buffer, 0, length);
            encoder.close();
        } finally {
            // Close the stream
            objectStream.close();
        }
        
        // Write and image tag
        HtmlImgTagHandler.writeImgTag(data, pageContext, false, variables, null, ImagePageComponent.VARIABLE_ATTR_PATTERN);
        
        return true;
    }
}
