package velverix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

/**
 * Assertions on HTTP responses.
 */
final class HttpAssert {

    /** Asserts the status of the response and a text in its body. */
    static void contains(HttpResponse<String> response, int status, String text) {
        // The body is the failure message, so a wrong status shows the server's error page.
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(text), response.body());
    }

}
