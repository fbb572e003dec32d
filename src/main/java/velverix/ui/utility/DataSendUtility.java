package velverix.ui.utility;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

/**
 * Data sending utilities.
 *
 */
public abstract class DataSendUtility {

    //****************** Effective constants definition ******************//

    private static final int readStreamDataAllocation = 16 * 256;
    /**
     * Used when no content type is given for raw streams or byte arrays.
     */
    public static final String defaultContentType = "application/octet-stream";
    public static final String defaultImageFormat = "jpeg";
    
    //****************** Static routines ******************//

    public static String getFileContentType(String fileName) {
        // Guessed from the file name extension; .css is added because the guess may return null
        // for it; null means unknown.
        String ret = URLConnection.guessContentTypeFromName(fileName);
        if (ret != null)
            return ret;
        else if (fileName.endsWith(".css"))
            return "text/css";
        return null;
    }

    /**
     * Dispatches on the runtime type; null answers 404, and any other type is sent as the bytes of
     * its toString.
     */
    public static void sendData(Object data, String contentType, HttpServletResponse httpResponse) throws IOException {
        if (data == null)
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        else if (data instanceof File)
            sendData((File)data, contentType, httpResponse);
        else if (data instanceof URL)
            sendData(((URL)data).openConnection(), contentType, httpResponse);
        else if (data instanceof URLConnection)
            sendData((URLConnection)data, contentType, httpResponse);
        else if (data instanceof InputStream)
            sendData((InputStream)data, 0, contentType, httpResponse);
        else if (data instanceof RenderedImage)
            sendData((RenderedImage)data, contentType, httpResponse);
        else if (data instanceof byte[])
            sendData((byte[])data, contentType, httpResponse);
        else
            sendData(data.toString().getBytes(), contentType, httpResponse);
    }
    
    /**
     * Must list the same types as the sendData dispatch above.
     */
    public static boolean isNativeForSendData(Object data) {
        return (data instanceof File) ||
                (data instanceof URL) || (data instanceof URLConnection) ||
                (data instanceof InputStream) ||
                (data instanceof RenderedImage) ||
                (data instanceof byte[]);
    }

    public static void sendData(File file, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        sendData(new FileInputStream(file), file.length(),
                explicitContentType != null ? explicitContentType : getFileContentType(file.getName()),
                httpResponse);
    }

    /**
     * Send a part of the data stored in the <code>file</code> with the given <code>explicitContentType</code>
     * to the <code>httpResponse</code>. The part of the <code>file</code> starting at the given offset is
     * sent after the <code>header</code> read from the beginning of the file.
     * @param file input file to be sent to the <code>httpResponse</code> as an output
     * @param headerSize the number of bytes read from the beginning of the file as the header
     * @param offset the position in the file from which the data are sent after the header
     * @param explicitContentType the explicit content type of the image, if the value is null, the method will
     * try to find the content type using {@link #getFileContentType}
     * @param httpResponse the HTTP servlet response on which the content will be written
     * @throws IOException if there was an I/O error when writing to the <code>httpResponse</code>
     * @see DataSendUtility#sendData(java.io.File, java.lang.String, javax.servlet.http.HttpServletResponse) 
     */
    public static void sendDataSkipWithHeader(File file, int headerSize, long offset, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        
        long fileLength = file.length();

        // skip bytes in the file
        byte[] header;
        // With a positive offset, the first headerSize bytes are sent, followed by the file from
        // offset on; e.g. header 100 and offset 1000 skip 900 more bytes and the length becomes
        // length-1000 plus 100.
        if (offset > 0) {
            header = new byte[headerSize];
            fileInputStream.read(header);
            fileInputStream.skip(offset - header.length);
            
            // reduce the file length
            fileLength -= offset;
        } else {
            header = null;
        }
        
        sendDataWithHeader(fileInputStream, header, fileLength,
                explicitContentType != null ? explicitContentType : getFileContentType(file.getName()),
                httpResponse);
    }

    public static void sendData(URLConnection conn, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        // A content length of -1 (unknown) is passed on and is then not set on the response.
        sendData(conn.getInputStream(), conn.getContentLength(), 
                explicitContentType != null ? explicitContentType : conn.getContentType(),
                httpResponse);
    }

    /**
     * Send the data read from the <code>inputStream</code> with the given <code>explicitContentType</code>.
     * @param inputStream the stream with the data to send
     * @param fileLength the length of the data or zero if unknown
     * @param explicitContentType the content type of the data; if null, <code>defaultContentType</code> is used
     * @param httpResponse the HTTP servlet response on which the content will be written
     * @throws IOException if there was an I/O error when writing to the <code>httpResponse</code>
     */
    public static void sendData(InputStream inputStream, long fileLength, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        sendDataWithHeader(inputStream, null, fileLength, explicitContentType, httpResponse);
    }

    public static void sendDataWithHeader(InputStream inputStream, byte[] header, long fileLength, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        OutputStream outputStream = httpResponse.getOutputStream();
        try {
            httpResponse.setContentType(explicitContentType != null ? explicitContentType : defaultContentType);
            // Zero or negative length means unknown, so no Content-Length header is set.
            if (fileLength > 0) {
                if (header != null)
                    fileLength += header.length;
                // Lengths past the int range are set as a long.
                if (fileLength > Integer.MAX_VALUE)
                    httpResponse.setContentLengthLong(fileLength);
                else
                    httpResponse.setContentLength((int)fileLength);
            }
            if (header != null)
                outputStream.write(header);
            
            byte[] buffer = new byte[readStreamDataAllocation];
            int bytes;
            // Reads until read returns 0 or -1, copying 4096 bytes at a time.
            while ((bytes = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, bytes);
        } finally {
            // Close errors are ignored so a failure while closing the input still lets the output
            // be closed.
            try {
                inputStream.close();
            } catch (Exception e) {}
            try {
                outputStream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Send the image in the given <code>explicitContentType</code>.
     * @param image the image which will be written into <code>httpResponse</code>
     * @param explicitContentType content type, in which the <code>image</code> will be converted. If the value is null,
     * the {@link #defaultImageFormat default image format} is used
     * @param httpResponse the HTTP servlet response on which the image will be written
     * @throws IOException if there was an I/O error when writing to the <code>httpResponse</code>
     */
    public static void sendData(RenderedImage image, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        OutputStream outputStream = httpResponse.getOutputStream();
        try {
            if ((explicitContentType != null && explicitContentType.startsWith("image/"))) {
                httpResponse.setContentType(explicitContentType);
                // The format name is the MIME subtype, e.g. image/PNG gives png for ImageIO.
                if (!ImageIO.write(image, explicitContentType.substring(6).toLowerCase(), outputStream))
                    throw new IOException("No image writer for " + explicitContentType);
            } else {
                // A non-image explicit type is kept as the header while the data are still encoded
                // as jpeg.
                httpResponse.setContentType(explicitContentType != null ? explicitContentType : "image/" + defaultImageFormat);
                if (!ImageIO.write(image, defaultImageFormat, outputStream))
                    throw new IOException("No image writer for " + defaultImageFormat);
            }
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Send the data in a byte array in the given <code>explicitContentType</code>.
     * @param data a byte array containing the data to be written into the <code>httpResponse</code>
     * @param explicitContentType content type, in which the <code>data</code> will be written. If the value is null,
     * the {@link #defaultContentType default content type} is used
     * @param httpResponse the HTTP servlet response on which the <code>data</code> will be written
     * @throws IOException if there was an I/O error when writing to the <code>httpResponse</code>
     */
    public static void sendData(byte[] data, String explicitContentType, HttpServletResponse httpResponse) throws IOException {
        OutputStream outputStream = httpResponse.getOutputStream();
        httpResponse.setContentType(explicitContentType != null ? explicitContentType : defaultContentType);
        httpResponse.setContentLength(data.length);
        outputStream.write(data);
        outputStream.close();
    }

}
