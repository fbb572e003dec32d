/*
 * Checks the providers of the application 'p' by reading the response text of one action per
 * provider path, so each value is compared as a string. A value that cannot be produced answers
 * 500, and where the cause matters HttpAssert searches the error page for the escaped message.
 * Scope tests use two clients, this test's own and a second TestServer, to tell values kept per
 * server, per session, per transaction id and per request apart. The database test fills an H2
 * in-memory database by name, which the application also reads, since DB_CLOSE_DELAY=-1 keeps it
 * alive after the test's connection closes.
 */
package velverix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every provider tag and scope of the application "p", served by its action-data actions.
 */
class ProvidersTest {

    /**
     * This is a new client for each test instance, so session-scoped values never carry over from
     * another test.
     */
    private final TestServer server = new TestServer();

    private int status(String path) throws Exception {
        return server.get(path).statusCode();
    }

    @Test
    void objectProviders(@TempDir Path dir) throws Exception {
        assertEquals("made", server.body("/p/builder?text=made"));
        assertEquals("ff", server.body("/p/hex?n=255"));
        assertEquals("PLAIN", server.body("/p/upper"));
        // The provider is expected to draw the first nextInt(100) of a Random seeded with 42; the
        // test computes that same number instead of writing it out.
        assertEquals(String.valueOf(new Random(42).nextInt(100)), server.body("/p/seededInt"));
        assertEquals("v", server.body("/p/lookup?key=k"));
        // A key that the lookup does not hold must fail the action with 500 rather than give an
        // empty value.
        assertEquals(500, status("/p/lookup?key=none"));
        assertEquals(String.valueOf(Integer.MAX_VALUE), server.body("/p/maxInt"));
        assertEquals("4", server.body("/p/pointY"));
        assertEquals("[1, 2, 3]", server.body("/p/numbers"));
        assertEquals("5", server.body("/p/five"));

        // The test writes a serialized ArrayList to a temp file and passes its path as a
        // parameter; the provider reads it back, and toString shows both items.
        Path file = dir.resolve("object.ser");
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(new ArrayList<>(Arrays.asList("written", "by the test")));
        }
        assertEquals("[written, by the test]", server.body("/p/object?file=" + file));
    }

    @Test
    void combiningProviders() throws Exception {
        // firstOf is expected to take the first provider that succeeds: '7' converts to a number,
        // while 'seven' falls through to a fixed text. The strict variant has no fallback and
        // answers 500.
        assertEquals("7", server.body("/p/firstOf?n=7"));
        assertEquals("not a number", server.body("/p/firstOf?n=seven"));
        assertEquals(500, status("/p/strictFirstOf?n=seven"));
        assertEquals("last", server.body("/p/sequence"));
        assertEquals("second!", server.body("/p/switch?choice=2"));
        HttpAssert.contains(server.get("/p/switch?choice=3"), 500, "No case was specified for &apos;3&apos; value");
        assertEquals("16", server.body("/p/arithmetic?n=3"));
        assertEquals("[a, plain]", server.body("/p/array"));
        assertEquals("[plain, 5]", server.body("/p/list"));
        assertEquals("plain has 5", server.body("/p/format"));
        assertEquals("[plain]", server.body("/p/formatref"));
        assertEquals("'plain'", server.body("/p/providerItself"));
    }

    @Test
    void requestProviders() throws Exception {
        assertEquals("given", server.body("/p/defaulted?v=given"));
        // An empty parameter counts as missing, so the default value is used.
        assertEquals("default", server.body("/p/defaulted?v="));
        assertEquals("plain", server.body("/p/fromProvider"));
        assertEquals("kept", server.body("/p/remembered?v=kept"));
        // This second request has no v, yet 'kept' comes back, so the remembered value lives in
        // the session that this client's cookies keep.
        assertEquals("kept", server.body("/p/remembered"));
        // The lenient conversion turns 'abc' into -1, while the strict one fails with the
        // conversion message.
        assertEquals("-1", server.body("/p/lenient?n=abc"));
        HttpAssert.contains(server.get("/p/strict?n=abc"), 500, "Cannot convert &apos;abc&apos; to int");
        HttpAssert.contains(server.get("/p/required"), 500, "Request parameter &apos;v&apos; was not found");
        assertEquals("[4, 5]", server.body("/p/multi?m=4&m=5"));
        // Without any m parameter, the multi-valued provider gives its default list.
        assertEquals("[1, 2, 3]", server.body("/p/multi"));
        assertEquals("2", server.body("/p/params?a=1&b=2"));
        // The part of the path after the action name reaches the provider as 'a/b'.
        assertEquals("a/b", server.body("/p/path/a/b"));
        assertEquals("action", server.body("/p/action"));
    }

    @Test
    void uploadStoresTheFileAndKeepsTheOtherFields() throws Exception {
        byte[] content = "uploaded content".getBytes(StandardCharsets.UTF_8);
        assertEquals("uploaded content", server.postFile("/p/uploadFile", "file", "a.txt", content).body());
        assertEquals("uploaded content", server.postFile("/p/uploadStream", "file", "a.txt", content).body());
        // Text fields sent before the file are kept and readable next to the upload.
        assertEquals("with a note", server.postFile("/p/note", "file", "a.txt", content, "note", "with a note").body());
        // The test expects a file of 2000 bytes to be refused with 500, so the application's
        // upload limit lies below that size.
        assertEquals(500, server.postFile("/p/uploadFile", "file", "big.txt", new byte[2000]).statusCode());
    }

    @Test
    void databaseResults() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:velverix;DB_CLOSE_DELAY=-1");
                Statement statement = connection.createStatement()) {
            // AUTO_INCREMENT numbers Ann 1 and Bob 2, the ids the later paths rely on; the insert
            // of Cid then returns the new id 3.
            statement.execute("CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO person (name) VALUES (?)")) {
                for (String name : new String[] {"Ann", "Bob"}) {
                    insert.setString(1, name);
                    insert.executeUpdate();
                }
            }
        }
        assertEquals("Bob", server.body("/p/personName?id=2"));
        assertEquals(500, status("/p/personName?id=9"));
        assertEquals("[{ID=1, NAME=Ann}, {ID=2, NAME=Bob}]", server.body("/p/people"));
        assertEquals("{ID=[1, 2], NAME=[Ann, Bob]}", server.body("/p/columns"));
        assertEquals("{Ann=1, Bob=2}", server.body("/p/pairs"));
        assertEquals("3", server.body("/p/insert?name=Cid"));
        // The rename answers with an update count of 1, one row.
        assertEquals("1", server.body("/p/rename?from=Cid&to=Dan"));
        assertEquals("Dan", server.body("/p/personName?id=3"));
        assertEquals("Ann", server.body("/p/anyName?id=1"));
        // The delete action answers 404, yet the row is gone, since the next lookup of id 3 fails
        // with 500.
        assertEquals(404, status("/p/deletePerson?id=3"));
        assertEquals(500, status("/p/personName?id=3"));
    }

    @Test
    void resourceProviders() throws Exception {
        // The JNDI value resolves because TestServer adds Jetty's Env and Plus configurations to
        // the web application.
        assertEquals("forty-two", server.body("/p/jndi"));
        assertEquals("hello from the context", server.body("/p/servletParam"));
        assertEquals("data file", server.body("/p/realPath").trim());
        // %20 decodes to a space, so the command receives both words; trim drops the line end of
        // its output.
        assertEquals("echoed words", server.body("/p/command?text=echoed%20words").trim());
        assertEquals("p", server.body("/p/loggerName"));
        assertEquals("data file", server.body("/p/files/data").trim());
        assertEquals("[name=\"Ann\", name=\"Bob\"]", server.body("/p/xpath"));
    }

    @Test
    void scopesCacheValues() throws Exception {
        // The second TestServer talks to the same started Jetty server through its own cookie
        // store, and so acts as a second session: global and context values match across the two
        // clients.
        TestServer other = new TestServer();
        assertEquals(server.body("/p/global"), other.body("/p/global"));
        assertEquals(server.body("/p/context"), other.body("/p/context"));

        String session = server.body("/p/session");
        assertEquals(session, server.body("/p/session"));
        assertNotEquals(session, other.body("/p/session"));

        // A flash value lasts for one more request and is then replaced, so the first two reads
        // match and the third differs.
        String flash = server.body("/p/flash");
        assertEquals(flash, server.body("/p/flash"));
        assertNotEquals(flash, server.body("/p/flash"));

        String transaction = server.body("/p/transaction?transactionId=t1");
        assertEquals(transaction, server.body("/p/transaction?transactionId=t1"));
        assertNotEquals(transaction, server.body("/p/transaction?transactionId=t2"));

        // The request action shows one request-scoped value twice: an answer like "[5, 5]" becomes
        // "5,5" once brackets and spaces are stripped. The two must match within a request and
        // differ between requests.
        String[] twice = server.body("/p/request").replaceAll("[\\[\\] ]", "").split(",");
        assertEquals(twice[0], twice[1]);
        assertNotEquals(server.body("/p/request"), server.body("/p/request"));

        // fresh replaces the session value, which /p/session then returns; forget answers 404 but
        // clears it, so the next session read differs.
        String fresh = server.body("/p/fresh");
        assertNotEquals(session, fresh);
        assertEquals(fresh, server.body("/p/session"));
        assertEquals(404, status("/p/forget"));
        assertNotEquals(fresh, server.body("/p/session"));
    }

    @Test
    void timeAttributeAndLogLevel() throws Exception {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        };
        // The handler collects the messages of the 'p' logger while /p/time runs, and removing it
        // in finally keeps it from collecting during later tests.
        Logger.getLogger("p").addHandler(handler);
        try {
            assertTrue(Long.parseLong(server.body("/p/time")) >= 0);
        } finally {
            Logger.getLogger("p").removeHandler(handler);
        }
        // The timing log is expected to name the provider 'timed', quote its value and give a
        // duration in ms.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Provider 'timed' returned value '") && m.contains("ms")), messages.toString());
    }

}
