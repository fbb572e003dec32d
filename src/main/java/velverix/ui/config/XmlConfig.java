package velverix.ui.config;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import velverix.ui.conversion.Convertor;
import velverix.ui.conversion.Convertors;
import velverix.ui.conversion.InconvertibleValueException;
import velverix.ui.conversion.StringToClassConvertor;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML config into objects. The root element is created by the
 * {@link ConfigConstructor} of the root class, each child element calls the
 * {@link ConfigCall} or {@link ConfigInstantiate} method of its tag name on the
 * object of the enclosing element.
 *
 * @param <T> the class of the root object
 */
public class XmlConfig<T> extends DefaultHandler implements XmlConfigConvertorProvider {

    /** Class of the root object */
    private final Class<T> rootClass;

    /** Objects created from elements with an id attribute, in creation order */
    private final Map<String, List<Object>> ids = new HashMap<>();

    /** Currently open elements */
    private final Deque<Element> elements = new ArrayDeque<>();

    /** Position in the parsed document */
    private Locator locator;

    /** The root object */
    private T root;

    /**
     * Creates a new parser of one config.
     * @param rootClass class of the root object
     */
    private XmlConfig(Class<T> rootClass) {
        this.rootClass = rootClass;
    }

    /**
     * Reads the config file.
     * @param <T> the class of the root object
     * @param file the config file
     * @param rootClass the class of the root object
     * @return the root object
     * @throws Exception if the config cannot be read
     */
    public static <T> T parse(File file, Class<T> rootClass) throws Exception {
        return parse(new InputSource(file.toURI().toString()), rootClass);
    }

    /**
     * Reads the config.
     * @param <T> the class of the root object
     * @param source the config source
     * @param rootClass the class of the root object
     * @return the root object
     * @throws Exception if the config cannot be read
     */
    public static <T> T parse(InputSource source, Class<T> rootClass) throws Exception {
        XmlConfig<T> handler = new XmlConfig<>(rootClass);
        SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        return handler.root;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            Element element;
            // The stack is empty only for the document element, so it is the root. It is built by
            // the root class's config constructor, and its object becomes the result of parse.
            if (elements.isEmpty()) {
                ConfigInstantiateDescriptor<T> descriptor = new ConfigInstantiateDescriptor<>(rootClass, this);
                root = descriptor.call(null, attributes);
                element = new Element(root, descriptor);
            } else {
                Element parent = elements.peek();
                // A null descriptor marks an element opened by a call rather than an
                // instantiation. Such an element has no object to receive child tags.
                if (parent.descriptor == null)
                    throw new IllegalArgumentException("Tag cannot have child elements");
                ConfigAttributeDescriptor<?> child = parent.descriptor.getChild(qName);
                if (child == null)
                    throw new IllegalArgumentException("Unknown tag for " + parent.descriptor);
                Object object = child.call(parent.object, attributes);
                // Only an instantiated child gets an object and a descriptor for its own children.
                // A call's return value is dropped. The (null, null) element is still pushed so
                // that endElement pops exactly one entry per tag.
                element = (child instanceof ConfigInstantiateDescriptor) ? new Element(object, (ConfigInstantiateDescriptor<?>)child) : new Element(null, null);
            }
            // Ids are recorded only for elements that produced an object. A repeated id appends to
            // its list instead of replacing, so references can still reach earlier objects of
            // another type.
            String id = attributes.getValue("id");
            if (element.object != null && id != null)
                ids.computeIfAbsent(id, key -> new ArrayList<>()).add(element.object);
            // Pushed only after everything above succeeded. Any failure becomes a SAXException,
            // which ends the parse.
            elements.push(element);
        } catch (Exception e) {
            throw error(qName, e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // configFinish runs at the closing tag, so all child elements have already been applied to
        // the object.
        Object object = elements.pop().object;
        if (object instanceof ConfigFinishable)
            try {
                ((ConfigFinishable)object).configFinish();
            } catch (Exception e) {
                throw error(qName, e);
            }
    }

    /**
     * Creates the exception reporting a failure in a tag.
     * @param qName the tag name
     * @param e the failure
     * @return the exception naming the tag, the line and the failure's message
     */
    private SAXException error(String qName, Exception e) {
        Throwable cause = e;
        // Reflective calls wrap the failure of the called constructor or method in
        // InvocationTargetException, possibly more than once. Unwrapping makes the message name
        // the real failure.
        while (cause instanceof InvocationTargetException && cause.getCause() != null)
            cause = cause.getCause();
        // The parser is not required to supply a locator, so the line then shows as "?".
        return new SAXException("Tag <" + qName + "> at line " + (locator == null ? "?" : locator.getLineNumber()) + ": "
                + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
    }

    /**
     * Returns the class loader of the nearest enclosing {@link ClassLoaderSupplier}.
     * @return the class loader for the classes named in the config
     */
    private ClassLoader getClassLoader() {
        // ArrayDeque iterates from the last pushed element, so the innermost enclosing supplier
        // wins. A supplier whose loader is null is skipped in favour of an outer one.
        for (Element element : elements)
            if (element.object instanceof ClassLoaderSupplier && ((ClassLoaderSupplier)element.object).getClassLoader() != null)
                return ((ClassLoaderSupplier)element.object).getClassLoader();
        return XmlConfig.class.getClassLoader();
    }

    @Override
    public Convertor<String, ?> getConvertor(Class<?> clazz) throws NoSuchMethodException {
        // ClassLoader and Class values are resolved when an attribute is converted, not when the
        // convertor is created. They therefore use the loader of the elements open at that moment.
        if (clazz == ClassLoader.class)
            return new ConfigConvertor(clazz) {
                @Override
                public Object convert(String value) {
                    return getClassLoader();
                }
            };
        if (clazz == Class.class)
            return new ConfigConvertor(clazz) {
                @Override
                public Object convert(String value) {
                    return new StringToClassConvertor(getClassLoader()).convert(value);
                }
            };
        // No class loader is passed here because Class parameters are handled above.
        return Convertors.createStringToTypeConvertor(clazz, null);
    }

    @Override
    public Convertor<String, ?> getIdRefConvertor(Class<?> clazz) throws NoSuchMethodException {
        return new ConfigConvertor(clazz) {
            @Override
            public Object convert(String value) {
                List<Object> objects = ids.get(value);
                // The search runs from the newest object back, so among objects sharing an id the
                // latest one of the parameter type is used. Wrapping lets a boxed object match a
                // primitive parameter. Only tags already opened can be referenced.
                if (objects != null)
                    for (int i = objects.size() - 1; i >= 0; i--)
                        if (Convertors.wrapPrimitiveType(clazz).isInstance(objects.get(i)))
                            return objects.get(i);
                throw new InconvertibleValueException("Unknown id '" + value + "' of " + clazz.getName());
            }
        };
    }

    /**
     * Convertor that reads the state of this parser.
     */
    private abstract static class ConfigConvertor implements Convertor<String, Object> {

        /** The parameter type */
        private final Class<?> clazz;

        ConfigConvertor(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        public Class<?> getDestinationClass() {
            return clazz;
        }

    }

    /**
     * An open element: its object and the descriptor of its children.
     */
    private static class Element {

        /** The object built from the element, <code>null</code> for a call */
        private final Object object;

        /** The descriptor of the child tags, <code>null</code> for a call */
        private final ConfigInstantiateDescriptor<?> descriptor;

        Element(Object object, ConfigInstantiateDescriptor<?> descriptor) {
            this.object = object;
            this.descriptor = descriptor;
        }

    }

}
