/*
 * Drives the test web application over HTTP and checks how the dispatcher routes paths to
 * applications and actions: redirects to default actions, 404 for paths with no enabled
 * application or action, hot reload of configs, pass-through to the filter chain, and the answers
 * of page, data, forward, resource and group actions. The Jetty server is started once by
 * TestServer and shared, while each test instance gets its own client and cookies. The reload test
 * writes configs into TestServer.reloadDir and reads LifecycleAction.events to see which on-init
 * and on-exit calls ran.
 */
package velverix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The dispatcher hosting applications, and the actions, through HTTP requests.
 */
class DispatcherTest {

    /**
     * JUnit creates a test instance per test method by default, so each test starts with an empty
     * cookie store and its own session.
     */
    private final TestServer server = new TestServer();

    /**
     * Only the end of Location is compared, so both an absolute URL with host and port and a bare
     * path pass; the 302 is visible because HttpClient does not follow redirects by default.
     */
    private void assertRedirect(String path, String location) throws Exception {
        HttpResponse<String> response = server.get(path);
        assertEquals(302, response.statusCode(), path);
        assertTrue(response.headers().firstValue("Location").get().endsWith(location), response.headers().toString());
    }

    @Test
    void hostsApplicationsOfTheConfigDirectory() throws Exception {
        // Each hop is one request: the root goes to the main application, and the application path
        // goes on to its default action.
        assertRedirect("/", "/main");
        assertRedirect("/main", "/main/page");
        assertEquals("other says hi", server.body("/other/hello"));
        assertEquals(404, server.get("/disabled/hello").statusCode());
        assertEquals(404, server.get("/unknown/hello").statusCode());
        assertEquals(404, server.get("/other/unknown").statusCode());
    }

    /**
     * Builds an application 'life' with one CONTEXT-scoped LifecycleAction whose constructor gets
     * the version from the nested fixed tag; on-init and on-exit call its start and stop methods.
     */
    private static String lifecycleConfig(String version) {
        return "<application id=\"life\">\n"
            + "  <create id=\"lifecycle\" class=\"velverix.ui.LifecycleAction\" scope=\"CONTEXT\"><fixed value=\"" + version + "\"/></create>\n"
            + "  <on-init contextInstance=\"lifecycle\" method=\"start\"/>\n"
            + "  <on-exit contextInstance=\"lifecycle\" method=\"stop\"/>\n"
            + "</application>\n";
    }

    /** Writes the config with a modification time after the previous one. */
    private static void write(Path file, String content) throws Exception {
        // The new time is forced at least 2 s past the old one, so a change shows even when two
        // writes fall within the file system's time resolution; for example, an old time of 10 000
        // ms and a clock of 10 500 ms give 12 000 ms.
        long previous = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        file.toFile().setLastModified(Math.max(System.currentTimeMillis(), previous + 2000));
    }

    /** Waits until the path answers with the status and body. */
    private void awaitAnswer(String path, int status, String body) throws Exception {
        // Polls up to 100 times at 100 ms intervals, about 10 s, because the dispatcher picks up
        // config changes on its own watch schedule (watchTime 100) rather than at once. A null
        // body accepts any body.
        HttpResponse<String> response = null;
        for (int i = 0; i < 100; i++) {
            response = server.get(path);
            if (response.statusCode() == status && (body == null || body.equals(response.body())))
                return;
            Thread.sleep(100);
        }
        // The loop always runs at least once, so response is set here.
        throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
    }

    @Test
    void reloadsChangedConfigsAndKeepsTheRunningVersionOfABrokenOne() throws Exception {
        // reloadDir is shared by every test through the one server, so the config is deleted at
        // the end and /reload is left without the life application.
        Path config = TestServer.reloadDir.resolve("life.xml");
        write(config, lifecycleConfig("v1"));
        awaitAnswer("/reload/life/version", 200, "v1");
        assertTrue(LifecycleAction.events.contains("start v1"));

        // A new answer of v2 shows the new instance is built, and the events show the old instance
        // was stopped.
        write(config, lifecycleConfig("v2"));
        awaitAnswer("/reload/life/version", 200, "v2");
        assertTrue(LifecycleAction.events.contains("stop v1"));

        // The unknown tag makes the v3 config fail to parse; the one-second wait spans ten watch
        // periods, and v2 must still be the one answering.
        write(config, lifecycleConfig("v3").replace("<on-init", "<unknown-tag"));
        Thread.sleep(1000);
        assertEquals("v2", server.body("/reload/life/version"));

        // Deleting the config removes the application: its path turns 404 and v2 is stopped, while
        // v3 was never built and so never started.
        Files.delete(config);
        awaitAnswer("/reload/life/version", 404, null);
        assertTrue(LifecycleAction.events.contains("stop v2"));
        assertTrue(!LifecycleAction.events.contains("start v3"));
    }

    @Test
    void servesRootApplicationAndPassesUnhandledRequestsDownTheFilterChain() throws Exception {
        assertEquals("root says hi", server.body("/root/hello"));
        // By the time its action answers, the root application has run its on-init start on a
        // LifecycleAction of version 'root'.
        assertTrue(LifecycleAction.events.contains("start root"));
        assertEquals("filter says hi", server.body("/filtered/hello"));
        // A request that the filtered application does not handle must reach the next element of
        // the filter chain, here a JSP; trim drops the whitespace around the page's text.
        assertEquals("passed down the chain", server.body("/filtered/page.jsp").trim());
    }

    @Test
    void pageActionSetsVariablesAndShowsUpdaterFailures() throws Exception {
        // The exact block fixes both the order and the values of the variables, and the empty
        // 'errors=' shows that no updater failed while 'needed' is present.
        String page = server.body("/main/page?who=Ann&needed=yes");
        assertTrue(page.contains("fixedList=abc\nsite=Test site\nneeded=yes\nappFixed=8\nappWho=Ann\nerrors=\n"), page);

        // Without parameters the page still answers 200: 'who' falls back to 'nobody', and the
        // missing 'needed' is listed under errors instead of failing the request.
        page = server.body("/main/page");
        assertTrue(page.contains("appWho=nobody"), page);
        assertTrue(page.matches("(?s).*errors=\\[.*Request parameter 'needed' was not found.*\\].*"), page);
    }

    @Test
    void dataActionSendsEachKindOfValue() throws Exception {
        HttpResponse<String> text = server.get("/main/text");
        assertEquals("plain text", text.body());
        // The check uses startsWith because a charset may follow text/plain, whereas the bytes
        // action must send its content type exactly.
        assertTrue(text.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        HttpResponse<String> bytes = server.get("/main/bytes");
        assertEquals("plain text", bytes.body());
        assertEquals("application/x-bytes", bytes.headers().firstValue("Content-Type").get());
        assertEquals("data file", server.body("/main/file").trim());
        assertEquals("hello resource", server.body("/main/stream").trim());
        assertEquals("data file", server.body("/main/url").trim());
        HttpResponse<String> image = server.get("/main/image");
        assertEquals("image/jpeg", image.headers().firstValue("Content-Type").get());
        // The JPEG body is read as UTF-8 text, so only its length of more than 100 characters is
        // checked.
        assertTrue(image.body().length() > 100);

        HttpResponse<String> failing = server.get("/main/failing");
        assertEquals(500, failing.statusCode());
        // The failure message appears XML-escaped, with &apos;, in the 500 page.
        assertTrue(failing.body().contains("Request parameter &apos;needed&apos; was not found"), failing.body());
    }

    @Test
    void forwardResourceAndGroupActions() throws Exception {
        assertEquals("root says hi", server.body("/main/forward/hello"));
        HttpResponse<String> resource = server.get("/main/static/hello.txt");
        assertEquals("hello resource", resource.body().trim());
        assertTrue(resource.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        // A resource name containing '..' is expected to be refused with 500 rather than served.
        assertEquals(500, server.get("/main/static/hello..txt").statusCode());

        // Nested groups redirect one level per request down to the default action of the innermost
        // group.
        assertRedirect("/main/outer", "/main/outer/inner");
        assertRedirect("/main/outer/inner", "/main/outer/inner/text");
        assertEquals("Test site", server.body("/main/outer/inner/text"));
    }

}
