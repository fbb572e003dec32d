/*
 * Parses config XML held in strings with XmlConfig and checks the objects it builds: attribute
 * values converted to primitive, array, enum, Level, Class and File types, ids resolved by ref
 * tags and attributes, classes loaded from an application's own directory, config methods that are
 * not public, and the message a bad config throws. Providers are found by id through the
 * application's provider iterator and evaluated with a NoRequestApplicationContext, so no server
 * or request is needed.
 */
package velverix.ui.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import velverix.ui.Application;
import velverix.ui.NoRequestApplicationContext;
import velverix.ui.api.Provider;
import velverix.ui.api.Scope;
import velverix.ui.api.actions.ProviderAction;
import velverix.ui.api.providers.FixedProvider;

/**
 * The config language: tags to objects, ids and idrefs, conversions, an application's own
 * classes and the error report.
 */
class XmlConfigTest {

    private static Application parse(String xml) throws Exception {
        return XmlConfig.parse(new InputSource(new StringReader(xml)), Application.class);
    }

    /**
     * This is a linear search over the providers: the first one with the id wins, and an id that
     * is absent fails the test.
     */
    private static Object value(Application application, String id) throws Exception {
        for (Iterator<Provider<?>> it = application.getProviders(); it.hasNext(); ) {
            Provider<?> provider = it.next();
            if (id.equals(provider.getId()))
                return provider.getValue(new NoRequestApplicationContext(application));
        }
        throw new AssertionError("No provider " + id);
    }

    @Test
    void buildsObjectsWithConvertedAttributesAndReferences() throws Exception {
        // The id 'data' is used both by a fixed provider and by an action; the action-data's
        // provider attribute and the list's ref both resolve to the fixed provider, while the
        // action stays reachable by getAction.
        Application application = parse("<application id='conf' defaultAction='data'>\n"
            + "  <fixed id='number' value='42' class='int'/>\n"
            + "  <fixed id='flags' value='true, false' class='boolean[]' splitRegexp='\\s*,\\s*'/>\n"
            + "  <fixed id='scope' value='SESSION' class='velverix.ui.api.Scope'/>\n"
            + "  <fixed id='level' value='FINE' class='java.util.logging.Level'/>\n"
            + "  <fixed id='type' value='java.util.ArrayList' class='java.lang.Class'/>\n"
            + "  <fixed id='file' value='a/b' class='java.io.File'/>\n"
            + "  <arithmetic id='sum' class='long'><ref id='number'/><op name='plus'/><fixed value='8' class='int'/></arithmetic>\n"
            + "  <fixed id='data' value='shared id'/>\n"
            + "  <action-data id='data' provider='data'/>\n"
            + "  <list id='list' componentClass='java.lang.String'><ref id='data'/></list>\n"
            + "</application>");
        assertEquals("conf", application.getId());
        // The class 'int' makes the value an Integer, so it equals the boxed 42.
        assertEquals(42, value(application, "number"));
        assertArrayEquals(new boolean[] {true, false}, (boolean[])value(application, "flags"));
        assertSame(Scope.SESSION, value(application, "scope"));
        assertSame(Level.FINE, value(application, "level"));
        assertSame(ArrayList.class, value(application, "type"));
        assertEquals(new File("a/b"), value(application, "file"));
        // 42 plus 8 gives 50, and the class 'long' makes the result a Long, hence 50L.
        assertEquals(50L, value(application, "sum"));
        assertTrue(application.getAction("data") instanceof ProviderAction);
        assertEquals("[shared id]", value(application, "list").toString());
    }

    @Test
    void loadsClassesOfTheApplicationClassDir(@TempDir Path dir) throws Exception {
        // Own.java is compiled at test time into the temp directory, so own.Own exists only there
        // and not on the test class path.
        Path source = dir.resolve("Own.java");
        Files.write(source, "package own; public class Own { public String toString() { return \"own class\"; } }".getBytes(StandardCharsets.UTF_8));
        // getSystemJavaCompiler returns null on a runtime that has no compiler, and run returns 0
        // on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        // Both classdir and classpath make the class loadable, while a config with neither must
        // fail.
        Application application = parse("<application id='own' classdir='" + dir + "'><create id='own' class='own.Own'/></application>");
        assertEquals("own class", value(application, "own").toString());
        application = parse("<application id='own' classpath='" + dir + "'><create id='own' class='own.Own'/></application>");
        assertEquals("own class", value(application, "own").toString());
        assertThrows(Exception.class, () -> parse("<application id='own'><create id='own' class='own.Own'/></application>"));
    }

    /** A root object whose config methods are not public. */
    public static class Notes {
        /**
         * Holds note texts and fixed-provider ids in call order, so one list shows that both
         * methods ran and in the document's order.
         */
        final List<Object> notes = new ArrayList<>();

        /**
         * An empty attribute list lets the root tag take no attributes.
         */
        @ConfigConstructor(attributes = {})
        public Notes() {
        }

        /**
         * The method is private, so the parser must reach it reflectively.
         */
        @ConfigCall(tagName = "note", attributes = @ConfigAttribute(name = "text"))
        private void note(String text) {
            notes.add(text);
        }

        /**
         * tagClasses maps the fixed tag to FixedProvider; the built instance is passed to this
         * package-private method.
         */
        @ConfigInstantiate(tagNames = "fixed", tagClasses = FixedProvider.class)
        void add(Provider<?> provider) {
            notes.add(provider.getId());
        }
    }

    @Test
    void callsConfigMethodsThatAreNotPublic() throws Exception {
        Notes notes = XmlConfig.parse(new InputSource(new StringReader("<notes><note text='called'/><fixed id='made' value='v'/></notes>")), Notes.class);
        assertEquals(Arrays.asList("called", "made"), notes.notes);
    }

    @Test
    void reportsTheTagLineAndCauseOfAFailure() {
        String[][] cases = {
            {"<nonsense/>", "Tag <nonsense> at line 2", "Unknown tag"},
            {"<fixed value='1' colour='red'/>", "Tag <fixed> at line 2", "Unknown attribute(s) [colour]"},
            {"<request id='r'/>", "Tag <request> at line 2", "Argument 'name' is required"},
            {"<fixed value='x' class='int'/>", "Tag <fixed> at line 2", "Cannot convert 'x' to int"},
            {"<fixed value='1' class='int' asClass='java.lang.String'/>", "Tag <fixed> at line 2", "Class int is not java.lang.String"},
            {"\n<group id='g' class='java.lang.String'/>", "Tag <group> at line 3", "requires at least one encapsulated provider"},
            {"<action-data id='a' provider='missing'/>", "Tag <action-data> at line 2", "Unknown id 'missing'"},
            {"<fixed value='1'><fixed value='2'/></fixed>", "Tag <fixed> at line 2", "Unknown tag"},
            {"<fixed id='x' value='1'/><request name='r' class='int' defaultValueProvider='x'/>", "Tag <request> at line 2", "Default value provider class java.lang.String cannot be converted to int"},
        };
        for (String[] c : cases) {
            // The case text is the assertion message, so a failure names the failing case.
            Exception e = assertThrows(Exception.class, () -> parse("<application id='e'>\n" + c[0] + "\n</application>"), c[0]);
            assertTrue(e.getMessage().startsWith(c[1]) && e.getMessage().contains(c[2]), e.getMessage());
        }
    }

}
