package velverix.ui;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The test web application (src/test/webapp) in embedded Jetty on a free port of this machine,
 * started once for all tests, and an HTTP client with its own cookies (session).
 */
public final class TestServer {

    /** Config directory of the dispatcher at /reload/*, written by the tests */
    public static final Path reloadDir;

    /** Base URL of the test web application */
    private static final String base;

    static {
        // Runs once per JVM, so all tests and every TestServer share one server and one reload
        // directory.
        try {
            // A new empty directory, so no reload config exists until a test writes one.
            reloadDir = Files.createTempDirectory("velverix-reload");
            // Port 0 lets the system pick a free port; the real one is read after start.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            Configuration.ClassList classList = Configuration.ClassList.setServerDefault(server);
            // EnvConfiguration and PlusConfiguration add JNDI, which the jndi provider uses, and
            // AnnotationConfiguration adds the scan for annotations and container initializers;
            // each must sit at this place among the default steps.
            classList.addAfter(FragmentConfiguration.class.getName(), EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
            classList.addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
            WebAppContext webApp = new WebAppContext(new File("src/test/webapp").getAbsolutePath(), "/");
            // The parent loader goes first, so the web application uses the same classes as the
            // tests, and with them the same static fields such as LifecycleAction.events.
            webApp.setParentLoaderPriority(true);
            // The tag library and JSTL are found on the test class path
            webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?|.*/taglibs-standard-impl-[^/]*\\.jar$");
            // This dispatcher reads its configs from reloadDir, which DispatcherTest writes.
            ServletHolder reload = new ServletHolder(ApplicationDispatcher.class);
            reload.setInitParameter("configDir", reloadDir.toString());
            // The reload test polls for about 10 seconds, so the watch period must stay far below
            // that.
            reload.setInitParameter("watchTime", "100");
            webApp.addServlet(reload, "/reload/*");
            server.setHandler(webApp);
            server.start();
            // The Server constructor made exactly one connector, so it is the first.
            base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        } catch (Exception e) {
            // A failure here fails the first use of the class; later uses get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The HTTP client */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Sends a GET request.
     * @param path the path with the query
     * @param headers header names and values
     * @return the response
     */
    public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // HttpRequest.Builder.headers rejects an empty array and an odd number of items, so names
        // and values must come in pairs.
        if (headers.length > 0)
            request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Sends a GET request and returns the body of a response with the status 200.
     * @param path the path with the query
     * @return the body
     */
    public String body(String path) throws IOException, InterruptedException {
        HttpResponse<String> response = get(path);
        // Any other status fails the test and shows the status and body.
        if (response.statusCode() != 200)
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        return response.body();
    }

    /**
     * Sends a multipart POST of one file and text fields.
     * @param path the path
     * @param fileField the name of the file field
     * @param fileName the file name
     * @param content the file content
     * @param fields names and values of the text fields
     * @return the response
     */
    public HttpResponse<String> postFile(String path, String fileField, String fileName, byte[] content, String... fields) throws IOException, InterruptedException {
        // The boundary must not occur in the content or the fields.
        String boundary = "----velverixtest";
        StringBuilder head = new StringBuilder();
        // Fields come in name/value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < fields.length; i += 2)
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        // The file part comes last, after all text fields.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
            .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        // The CRLF ends the file content, and the closing delimiter then ends the body.
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Example: 16 content bytes give start.length + 16 + end.length bytes, with the content
        // copied unchanged between head and end.
        byte[] body = new byte[start.length + content.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(content, 0, body, start.length, content.length);
        System.arraycopy(end, 0, body, start.length + content.length, end.length);
        return client.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

}
