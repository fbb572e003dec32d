package velverix.ui.utility;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

/**
 * Utility methods for files and streams.
 */
public abstract class FileUtility {

    /**
     * Returns a stream with the data of the object, for the same kinds of objects as
     * {@link DataSendUtility#sendData(Object, String, javax.servlet.http.HttpServletResponse)}.
     * @param object the object
     * @return the stream with the data of the object
     * @throws IOException if the data cannot be read
     */
    public static InputStream objectToStream(Object object) throws IOException {
        // An InputStream is returned as is, so closing the result closes it. The other branches
        // open a new stream the caller must close.
        if (object instanceof InputStream)
            return (InputStream)object;
        if (object instanceof File)
            return new FileInputStream((File)object);
        if (object instanceof URL)
            return ((URL)object).openStream();
        if (object instanceof URLConnection)
            return ((URLConnection)object).getInputStream();
        if (object instanceof byte[])
            return new ByteArrayInputStream((byte[])object);
        if (object instanceof RenderedImage) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is encoded fully into memory in the default image format before being
            // streamed.
            ImageIO.write((RenderedImage)object, DataSendUtility.defaultImageFormat, stream);
            return new ByteArrayInputStream(stream.toByteArray());
        }
        // Any other object is sent as its toString, encoded with the platform default charset. A
        // null object throws NullPointerException.
        return new ByteArrayInputStream(object.toString().getBytes());
    }

}
