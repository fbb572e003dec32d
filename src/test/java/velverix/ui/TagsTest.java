/*
 * Checks the JSP tags, page components and localization by reading the HTML of the 'tags'
 * application, one line per case, each starting with a name and '='. Tags that carry the
 * transaction id take it from the request, so the tests send t9 and expect it in forms, links and
 * images. The reuse test makes two requests with one client, so a tag handler reused by the
 * container would show any attributes left over from the first request. Language follows the
 * Accept-Language header.
 */
package velverix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The JSP tags, page components and the localization bundle, read from the HTML of the page
 * action of the application "tags".
 */
class TagsTest {

    private final TestServer server = new TestServer();

    /** Returns the line of the page that starts with the name and '='. */
    private static String line(String page, String name) {
        // (?m) lets ^ and $ match at each line end, so the first line starting with 'name=' yields
        // its rest; the name goes into the pattern as is.
        Matcher matcher = Pattern.compile("(?m)^" + name + "=(.*)$").matcher(page);
        // If no such line exists, the assertion fails and prints the whole page.
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }

    @Test
    void tagsAndFunctions() throws Exception {
        String page = server.body("/tags/page?transactionId=t9&v=from%20the%20request");
        // The form tag puts the hidden transactionId before its body and a hidden id after it.
        assertEquals("<form action=\"save\" method=\"post\" class=\"f\"><input type=\"hidden\" name=\"transactionId\" value=\"t9\"/>body"
            + "<input type=\"hidden\" name=\"id\" value=\"7\"/></form>", line(page, "form"));
        // The ampersand, less-than sign and quote in the attributes must come out as HTML
        // entities.
        assertEquals("<a href=\"x?a=1&amp;b=2\" title=\"a&lt;b&quot;\">link</a>", line(page, "anchorHref"));
        assertEquals("<a href=\"item/7/\">formatted</a>", line(page, "anchorFormat"));
        assertEquals("<a href=\"show?id=7&amp;transactionId=t9\">action</a>", line(page, "anchorAction"));
        // An anchor with an empty body still renders as a full element with an end tag.
        assertEquals("<a href=\"e\"></a>", line(page, "anchorEmpty"));
        assertEquals("<img alt=\"A picture\" src=\"pic.png?transactionId=t9\"/>", line(page, "img"));
        assertEquals("hello from a provider", line(page, "provider"));
        assertEquals("from an attribute", line(page, "providerAttribute"));
        assertEquals("the body", line(page, "providerBody"));
        assertEquals("<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"a.css\"/>"
            + "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"b.css\"/>", line(page, "stylesheet"));
        assertEquals("<style type=\"text/css\" media=\"print\">p {}</style>", line(page, "inlineStyle"));
        // The select has an empty option first, and only the option with value 2 is marked
        // selected.
        assertEquals("<select name=\"s\"><option value=\"\">none</option><option value=\"1\">one</option>"
            + "<option value=\"2\" selected=\"selected\">two</option><option value=\"3\">three</option></select>", line(page, "select"));
        // Only the radio button for red is checked.
        assertEquals("<input type=\"radio\" name=\"r\" value=\"red\" checked=\"checked\"/>Red"
            + "<input type=\"radio\" name=\"r\" value=\"blue\"/>Blue", line(page, "radio"));
        assertEquals("page", line(page, "context"));
        assertEquals("t9", line(page, "transactionId"));
        assertEquals("a+b+c", line(page, "replaceRegexp"));
    }

    @Test
    void aReusedTagStartsFromItsOwnAttributes() throws Exception {
        // The first request sets many attributes; the second gives only href. Every tag must then
        // show only its own attributes, with no name, format, css or type left over from the first
        // request.
        server.body("/tags/reuse?name=Ann&format=f.png&css=a.css&type=radio");
        String page = server.body("/tags/reuse?href=h.png");
        assertEquals("<a href=\"next?href=h.png\">n</a>", line(page, "link"));
        assertEquals("<form action=\"save\" method=\"get\"><input type=\"hidden\" name=\"href\" value=\"h.png\"/></form>", line(page, "form"));
        assertEquals("<a href=\"h.png\">a</a>", line(page, "anchor"));
        assertEquals("<img src=\"h.png\"/>", line(page, "img"));
        assertEquals("<style type=\"text/css\">p {}</style>", line(page, "style"));
        assertEquals("<select name=\"t\"><option value=\"1\">1</option></select>", line(page, "select"));
    }

    @Test
    void pageComponents() throws Exception {
        String page = server.body("/tags/page");
        assertEquals("[part set by the page-component with an attribute]", line(page, "part").trim());
        assertEquals("[part set by the page-component ]", line(page, "bare").trim());
        assertEquals("the body of x", line(page, "unset"));
        // The transaction id here is generated, so only its form of hex digits and dashes is
        // checked.
        assertTrue(line(page, "image").matches("<img alt=\"dot\" src=\"images/dot.svg\\?transactionId=[-0-9a-f]+\"/>"), page);
        assertTrue(server.body("/tags/images/dot.svg").startsWith("<svg"));

        // A flash image gets a generated path; the first GET returns its data and the second
        // answers 404, because it is served once.
        Matcher flash = Pattern.compile("<img src=\"(flashimg/[-0-9a-f]+)\\?transactionId=[-0-9a-f]+\"/>").matcher(line(page, "flash"));
        assertTrue(flash.matches(), page);
        assertEquals("binary data", server.body("/tags/" + flash.group(1)));
        assertEquals(404, server.get("/tags/" + flash.group(1)).statusCode());

        // The provider's text is inlined in the page as a data URL with its content type, not
        // linked.
        assertEquals("<img src=\"data:text/plain;base64,aGVsbG8gZnJvbSBhIHByb3ZpZGVy\"/>", line(page, "inline"));
        assertEquals("[part set by the page-component included]", line(page, "include").trim());
        assertEquals("[part set by the page-component selected]", line(page, "selector").trim());
    }

    @Test
    void localizationFollowsTheRequestLanguage() throws Exception {
        // With 'de' the message and the radio labels come from the German bundle, and with 'en'
        // the message is English.
        String page = server.get("/tags/page", "Accept-Language", "de").body();
        assertEquals("Hallo", line(page, "message"));
        assertTrue(line(page, "radio").endsWith("/>Rot<input type=\"radio\" name=\"r\" value=\"blue\"/>Blau"), page);
        assertEquals("Hello", line(server.get("/tags/page", "Accept-Language", "en").body(), "message"));
    }

}
