package velverix.ui.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import velverix.ui.api.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * General utility that does not refer to HTML or GUI in any way.
 *
 */
public abstract class Utility {

    /**
     * Creates a {@link List} from an iterator.
     * @param <T> the class of instances emitted by the iterator
     * @param iterator the iterator to collect into a list
     * @return a list of iterator items
     */
    public static <T> List<T> createListFromIterator(Iterator<? extends T> iterator) {
        List<T> list = new ArrayList<T>();
        while(iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
    
    /**
     * Creates an array from an iterator.
     * @param <T> the class of instances emitted by the iterator
     * @param componentClass the class of the returned array items
     * @param iterator the iterator to collect into an array
     * @return an array of iterator items
     * @throws ClassCastException if an instance emitted the iterator cannot be cast into the component class
     */
    public static <T> T[] createArrayFromIterator(Class<T> componentClass, Iterator<? extends T> iterator) throws ClassCastException {
        List<T> list = createListFromIterator(iterator);
        @SuppressWarnings("unchecked")
        T[] result = (T[])Array.newInstance(componentClass, list.size());
        return list.toArray(result);
    }
    
    /**
     * Check if string is null, empty or contains only whitespace.
     * 
     * @param string
     * @return
     */
    public static boolean isStringEmpty(String string)
    {
        // Whitespace is judged by Character.isWhitespace, so a non-breaking space counts as
        // content and makes the string non-empty.
        if(null == string || string.isEmpty())
            return true;
        
        for(int i = 0; i < string.length(); i++)
            if(!Character.isWhitespace(string.charAt(i)))
                return false;
        return true;
    }

    /**
     * Split the given string respecting the basic behavior of {@link String#split(java.lang.String) }.
     * If the string is null or empty, return an empty array.
     * @param string the string to split into array
     * @param regexp the delimiting regular expression
     * @return an array of strings computed by splitting the given string around matches of the given regular expression
     * @throws PatternSyntaxException if the syntax of the regular expression is invalid
     * @see String#split(java.lang.String)
     */
    public static String[] splitString(String string, String regexp) throws PatternSyntaxException {
        return splitString(string, regexp, 0);
    }

    /**
     * Split the given string respecting the basic behavior of {@link String#split(java.lang.String, int) }.
     * If the string is null or empty, return an empty array.
     * In addition, if the limit is zero, all trailing empty strings are discarded (no exception is thrown if there
     * are no non-empty strings found).
     * @param string the string to split into array
     * @param regexp the delimiting regular expression
     * @param limit the result threshold, as described above
     * @return an array of strings computed by splitting the given string around matches of the given regular expression
     * @throws PatternSyntaxException if the syntax of the regular expression is invalid
     * @see String#split(java.lang.String, int)
     */
    public static String[] splitString(String string, String regexp, int limit) throws PatternSyntaxException {
        // String.split on "" returns a one-element array holding "", so for limit zero the empty
        // input is turned into an empty array instead; with a non-zero limit the single empty
        // string is kept, matching split.
        if(null == string || (string.isEmpty() && limit == 0))
            return new String[0];
        
        return string.split(regexp, limit);
    }
    
    /**
     * Return the value of the given variable with specified class.
     * If the variable does not exists, return the defaultValue.
     * @param <T> the class of the returned object
     * @param variables
     * @param name variable name
     * @param clazz class of the desired object
     * @param defaultValue default value
     * @return
     * @throws ClassCastException if the variable does not have the specified class type
     */
    public static <T> T getVariable(Map<String, Object> variables, String name, Class<? extends T> clazz, T defaultValue) throws ClassCastException {
        // A variable that is present but mapped to null is treated the same as a missing one and
        // yields defaultValue.
        Object value = variables.get(name);
        if(null == value)
            return defaultValue;
        else
            return clazz.cast(value);
    }


    //<editor-fold defaultstate="collapsed" desc="Random generation">
    private static Random generator = null;
    
    /**
     * This lazy creation is not synchronised, so concurrent first calls may each create a Random;
     * any of them works, but only the last one assigned is kept.
     */
    public static Random getRandomGenerator() {
        if(null == generator) {
            generator = new Random();
        }
        return generator;
    }

    /**
     * Return random item of the given non-empty list or null of the list is empty.
     * @param <T> class of instances in the list
     * @param list the list from which the random item is selected
     * @return an instance from this list selected with uniform random distribution
     */
    public static <T> T getRandomItem(List<? extends T> list) {
        // Throws NullPointerException on a null list; only an empty list yields null.
        if(list.isEmpty())
            return null;
        else
            return list.get(getRandomGenerator().nextInt(list.size()));
    }

    /**
     * Return random item from the given non-empty list and remove it from the list.
     * Return null of the list is empty.
     * @param <T> class of instances in the list
     * @param list the list from which the random item is selected
     * @return an instance from this list selected with uniform random distribution
     */
    public static <T> T removeRandomItem(List<? extends T> list) {
        if(list.isEmpty())
            return null;
        else
            return list.remove(getRandomGenerator().nextInt(list.size()));
    }

    /**
     * Return the specified number of random items selected from the given list using uniform random distribution.
     * The selected items are also removed from the list.
     * @param <T> class of instances in the list
     * @param list the list from which the random item is selected
     * @param count number of items to select
     * @param collection if not null, items will be added to the given collection, otherwise a new one will be created and returned
     * @return the given (or new) collection with selected items
     */
    public static <T> Collection<T> selectRandomItems(List<? extends T> list, int count, Collection<T> collection) {
        if(list == null) return null;

        // A HashSet drops duplicates, so when the list holds equal items the loop keeps removing
        // until count distinct items are collected or the list runs out. Items removed but
        // rejected as duplicates are still gone from the list.
        if(collection == null) collection = new HashSet<T>(count);
        while(collection.size() < count && !list.isEmpty()) collection.add(removeRandomItem(list));
        return collection;

    }

    /**
     * Throws IllegalArgumentException when n is zero or negative, as Random.nextInt does.
     */
    public static int getRandomInt(int n) throws IllegalArgumentException {
        return getRandomGenerator().nextInt(n);
    }
    //</editor-fold>

    /**
     * Open {@link URL} and send post data (if not null).
     * @param url URL where data will be posted. Use URL protocol "file:{local file name}" for loading from local file. 
     * @param postData Data in String, byte[], {@link File}, {@link InputStream}
     * @return {@link InputStream} of response
     * @throws IOException 
     */
    public static InputStream urlSendPostData(URL url, Object postData) throws IOException
    {
        URLConnection conn = url.openConnection();

        if(null == postData)
            return conn.getInputStream();

        // Setting doOutput makes an HTTP connection send a POST; with no post data the connection
        // is used as a plain GET.
        conn.setDoOutput(true);         // Triggers POST.

        // A File is turned into a stream so it is sent by the InputStream branch below, which also
        // closes it.
        if(postData instanceof File)
            postData = new FileInputStream((File)postData);

        if(postData instanceof byte[]) {
            OutputStream out = conn.getOutputStream();
            out.write((byte[])postData);
            out.close();
        }
        else if(postData instanceof InputStream) {
            InputStream in = (InputStream)postData;
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    int bytes;
                    // Copies the stream in 1024-byte chunks until read returns -1, so input of any
                    // length is sent without being held whole in memory.
                    byte[] buffer = new byte[1024];

                    bytes = in.read(buffer);
                    while(bytes != -1) {
                        out.write(buffer,0,bytes);
                        bytes = in.read(buffer);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        else {
            Writer out = new OutputStreamWriter(conn.getOutputStream(),"utf-8");
            out.write(postData.toString());
            out.close();
        }

        // The response stream is opened only after the output stream is closed, so the whole
        // request body is sent first.
        return conn.getInputStream();
    }

    //<editor-fold defaultstate="collapsed" desc="XML and XPath">    
    /**
     * Return XPath factory or create new one and return it.
     * @return XPath factory
     */
    private static XPathFactory getXPathFactory() {
        // Double-checked lazy initialisation: the unsynchronised read is the fast path, and the
        // second check inside the lock keeps two threads from both creating a factory. The field
        // is not volatile, so this relies on the factory being usable once the reference is seen.
        if(xPathFactory != null)
            return xPathFactory;
        synchronized(Utility.class) {
            if(xPathFactory == null)
                xPathFactory = XPathFactory.newInstance();
            return xPathFactory;
        }
    }
    private static XPathFactory xPathFactory = null;

    /**
     * Create {@link XPathExpression} from given XPath expression.
     * 
     * @param expression XPath expression
     * @param namespace Namespace context
     * @return XPath expression
     * @throws XPathExpressionException 
     */
    public static XPathExpression getXPathExpression(String expression, NamespaceContext namespace) throws XPathExpressionException {
        XPath xPath = getXPathFactory().newXPath();
        if(namespace != null)
            xPath.setNamespaceContext(namespace);
        return xPath.compile(expression);
    }
    
    /**
     * Create {@link XPathExpression} from given XPath expression (without namespace context).
     * 
     * @param expression XPath expression
     * @return XPath expression
     * @throws XPathExpressionException 
     */
    public static XPathExpression getXPathExpression(String expression) throws XPathExpressionException {
        return getXPathExpression(expression, null);
    }

    private static DocumentBuilderFactory documentBuilderFactory = null;

    /**
     * Returns DOM implementation of the XML Document Object Model.
     * 
     * @return
     * @throws ParserConfigurationException 
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() throws ParserConfigurationException {
        // Same double-checked pattern as the XPath factory; the factory is configured fully in a
        // local variable and published to the field only afterwards, so a thread taking the fast
        // path never sees one whose entity features are still unset.
        if(documentBuilderFactory != null)
            return documentBuilderFactory;
        synchronized(Utility.class) {
            if(documentBuilderFactory == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory = factory;
            }
            return documentBuilderFactory;
        }
    }
    
    /**
     * Parse XML and convert to DOM.
     * 
     * @param uri XML uri
     * @return DOM
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException 
     */
    public static Document xmlToDOM(String uri) throws ParserConfigurationException, SAXException, IOException {
        return getDocumentBuilderFactory().newDocumentBuilder().parse(uri);
    }
    
    /**
     * Parse XML input stream and convert to DOM.
     * @param stream XML stream
     * @return document
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException 
     */
    public static Document xmlToDOM(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        return getDocumentBuilderFactory().newDocumentBuilder().parse(stream);
    }

    /**
     * Return node which satisfy given XPath expression.
     * @param xPathExpression node XPath expression
     * @param document document
     * @param synchronizeExpression For synchronizing xPath expression
     * @return nodes satisfying the given expression
     * @throws XPathExpressionException 
     */
    public static List<Node> xmlGetByXPath(XPathExpression xPathExpression, Document document, boolean synchronizeExpression) throws XPathExpressionException {
        // Get elements
        NodeList nodes;
        // XPathExpression instances are not guaranteed thread safe, so callers that share one
        // compiled expression across threads pass true to serialise evaluation on it; a freshly
        // compiled expression needs no lock.
        if(synchronizeExpression)
            synchronized(xPathExpression) {
                nodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
            }
        else
            nodes = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);

        List<Node> ret = new ArrayList<Node>();
        // The NodeList is copied into an ArrayList so that callers get a standard List; the result
        // is empty, never null, when nothing matches.
        for(int i = 0; i < nodes.getLength(); i++)
            ret.add(nodes.item(i));
        
        return ret;
    }

    /**
     * Return nodes in document which satisfy given XPath expression.
     * 
     * @param xPathExpression XPath expression
     * @param documentURI Document URI
     * @return List of nodes satisfying the given expression
     * @throws XPathExpressionException 
     * @throws javax.xml.parsers.ParserConfigurationException 
     * @throws org.xml.sax.SAXException 
     * @throws java.io.IOException 
     */
    public static List<Node> xmlGetByXPath(String xPathExpression, String documentURI) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        return xmlGetByXPath(getXPathExpression(xPathExpression), xmlToDOM(documentURI), false);
    }

    /**
     * Return nodes in document which satisfy given XPath expression.
     * 
     * @param xPathExpression XPath expression
     * @param stream Document stream
     * @return List of nodes satisfying the given expression
     * @throws XPathExpressionException 
     * @throws javax.xml.parsers.ParserConfigurationException 
     * @throws org.xml.sax.SAXException 
     * @throws java.io.IOException 
     */
    public static List<Node> xmlGetByXPath(String xPathExpression, InputStream stream) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        return xmlGetByXPath(getXPathExpression(xPathExpression), xmlToDOM(stream), false);
    }

    private static TransformerFactory transformerFactory = null;

    private static TransformerFactory getTransformerFactory() {
        if(transformerFactory != null)
            return transformerFactory;
        synchronized (Utility.class) {
            if(transformerFactory == null)
                transformerFactory = TransformerFactory.newInstance();
            return transformerFactory;
        }      
    }

    /**
     * Create XSl template.
     * @param uri
     * @return
     * @throws TransformerConfigurationException
     */
    public static Templates xslCreateTemplate(String uri) throws TransformerConfigurationException {
        return getTransformerFactory().newTemplates(new StreamSource(uri));
    }
    
    /**
     * Create XSl template.
     * @param file
     * @return
     * @throws TransformerConfigurationException 
     */
    public static Templates xslCreateTemplate(File file) throws TransformerConfigurationException {
        return getTransformerFactory().newTemplates(new StreamSource(file));
    }            

    /**
     * Apply template to the given file and return node.
     * 
     * @param template XSLT template
     * @param source Stream source
     * @return Node
     * @throws TransformerConfigurationException 
     * @throws javax.xml.transform.TransformerException 
     */
    public static Node xslTransform(Templates template, Source source) throws TransformerConfigurationException, TransformerException {
        DOMResult result = new DOMResult();
        template.newTransformer().transform(source, result);
        return result.getNode();
    }

    /**
     * Apply template to the given file and return node.
     * 
     * @param template XSLT template
     * @param sourceURI Stream source URI
     * @return Node
     * @throws TransformerConfigurationException 
     * @throws javax.xml.transform.TransformerException 
     */
    public static Node xslTransform(Templates template, String sourceURI) throws TransformerConfigurationException, TransformerException {
        return xslTransform(template, new StreamSource(sourceURI));
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Path manipulation">
    /**
     * The character used to separate the elements in the URL path.
     */
    public static final char urlPathSeparator = '/';
    
    /**
     * Convert the given string to a URL path token that can be used in URL.
     * It converts the platform specific path separator (e.g. '\' on Windows platform) to '/'.
     * In addition, URL encoders replaces space character ' ' with '+' and also new line characters etc.
     * Both types of substitutions are inappropriate in a URL path.
     * Therefore, this methods substitutes space character with %20.
     * @param path the filesystem path to substitute
     * @param urlEncode if true, apply URL encoding
     * @return a valid URL path token
     */
    public static String stringToUrlPath(String path, boolean urlEncode) {
        if(File.separatorChar != urlPathSeparator)
            path = path.replace(File.separatorChar, urlPathSeparator);
        if(!urlEncode)
            return path;
        
        try {
            // The URI constructor percent-encodes characters illegal in a path, so a space becomes
            // %20 rather than '+', and toASCIIString also escapes non-ASCII characters; ';' is
            // legal in a URI path and would survive, so it is replaced by %3B afterwards. For
            // example "my dir/a;b" becomes "my%20dir/a%3Bb".
            return new URI(null, null, path, null).toASCIIString().replace(";", "%3B");
        } catch(URISyntaxException e) { // This in never thrown, because the URI is build from user string object
            throw new InternalError(e.toString());
        }
    }

    /**
     * Convert the given object to a URL path token that can be used in URL.
     * It converts the platform specific path separator (e.g. '\' on Windows platform) to '/'.
     * In addition, URL encoders replaces space character ' ' with '+' and also new line characters etc.
     * Both types of substitutions are inappropriate in a URL path.
     * Therefore, this methods substitutes space character with %20.
     * @param object the filesystem path to substitute (converted to string using {@link Object#toString()})
     * @param urlEncode if true, apply URL encoding
     * @return a valid URL path token
     */
    public static String toUrlPath(Object object, boolean urlEncode) {
        if (object == null) {
            return null;
        }
        return stringToUrlPath(object.toString(), urlEncode);
    }
    
    /**
     * Return an iterator of over items from the underlying iterator.
     * @param iterator underlying
     * @param urlEncode if true, apply URL encoding
     */
    public static Iterator<String> toUrlPath(final Iterator<?> iterator, final boolean urlEncode) {
        // remove delegates to the underlying iterator, so it works only if that iterator supports
        // removal.
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }
            @Override
            public String next() {
                return Utility.toUrlPath(iterator.next(), urlEncode);
            }
            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
    
    /**
     * Removes leading and trailing slashes from path.
     * @param path path to process
     * @return String without leading and trailing slash
     */
    public static String trimPathSeparators(String path) {
        if(path == null) return "";
        // Both indices move towards each other and stop when they meet, so a path made only of
        // slashes yields "" and a null path yields "" too.
        int beginIndex = 0, endIndex = path.length();
        while(beginIndex < endIndex && path.charAt(beginIndex) == urlPathSeparator) beginIndex ++;
        while(beginIndex < endIndex && path.charAt(endIndex - 1) == urlPathSeparator) endIndex --;

        return path.substring(beginIndex, endIndex);
    }
    
    /**
     * Checks whether a given path is an absolute path, that is the path starts with character '/'.
     * @param path a non-empty path
     * @return true whether the given path is an absolute path
     * @throws IndexOutOfBoundsException if the path string is empty
     * @throws NullPointerException if the path is <code>null</code>
     */
    public static boolean isAbsolute(String path) throws IndexOutOfBoundsException, NullPointerException {
        // Only '/' is tested, so a Windows-style path starting with a drive letter or backslash
        // counts as relative.
        return path.charAt(0) == '/';
    }

    /**
     * If given path has not separator at end, then return path with separator at end.
     * @param path given path
     * @return String path with separator at the end
     */
    public static String getSeparatedPath(String path) {
        // Throws StringIndexOutOfBoundsException on an empty path; addPath guards against that by
        // checking the length first.
        return path.charAt(path.length() - 1) == urlPathSeparator ? path : path + urlPathSeparator;
    }

    /**
     * Add path to existing path.
     * NOTE: If pathToAdd is 'absolute', i.e. starts with '/', then it is returned.
     * @param path given path
     * @param pathToAdd path to add
     * @return Full path
     */
    public static String addPath(String path, String pathToAdd) {
        // If path is empty, we do not add
        if(pathToAdd == null || pathToAdd.length() == 0)
            return path;
        // If we have existing path and we want to add relative, then add 
        else if(path != null && path.length() != 0 && !isAbsolute(pathToAdd))
            return Utility.getSeparatedPath(path) + pathToAdd;
        else
            return pathToAdd;
    }
    
    /**
     * Send absolute redirection according to given path.
     * 
     * Follow main HTTP's rules:
     * <ol>
     *  <li>If given path is absolute, then we redirect to given path on server</li>
     *  <li>If basePath is not null, then we redirect to <code>'/context/basePath/path'</code>
     *  <li>Otherwise redirect to <code>'/context/path'</code></li>
     * </ol>
     * 
     * @param request The original request to base the redirection at
     * @param response The response to which send redirection
     * @param basePath Path to which we added given path
     * @param path Path to add
     * @return true if send redirection and false if path is empty
     * @throws java.io.IOException
     */
    public static boolean sendRedirect(HttpServletRequest request, HttpServletResponse response, String basePath, String path) throws IOException {
        // An empty or null path sends nothing and returns false, leaving the response untouched.
        if(path == null || path.length() == 0)
            return false;

        // Redirect to given path
        StringBuilder newPath = new StringBuilder();
        
        // Absolute path is "/context/path"
        newPath.append(request.getContextPath());
        // If absolute path then add given path
        if(isAbsolute(path))
            newPath.append(path);
        else {
            // basePath is appended as given, so a basePath already starting or ending with '/'
            // yields a doubled slash in the redirect URL.
            if(basePath != null && basePath.length() > 0)
                newPath.append('/').append(basePath);
            newPath.append('/').append(path);
        }

        response.sendRedirect(newPath.toString());
        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="JSTL utility">
    /**
     * Return JSTL config variable.
     * @param context Context from which we get request, session, etc
     * @param objectName Config variable name
     * @return
     */
    public static Object getJSTLConfig(Context context, String objectName) {
        // Lookup order is request, then existing session, then servlet context, then context init
        // parameter; the first non-null value wins. getSession(false) avoids creating a session
        // just to read a setting.
        HttpServletRequest request = context.getRequest();
        if(request != null) {
            Object ret = Config.get(request, objectName);
            if(ret != null)
                return ret;
            HttpSession session = request.getSession(false);
            if(session != null) {
                ret = Config.get(session, objectName);
                if(ret != null)
                    return ret;
            }
        }
        ServletContext servletContext = context.getServletContext();
        if(servletContext != null) {
            Object ret = Config.get(servletContext, objectName);
            if(ret != null)
                return ret;
            ret = servletContext.getInitParameter(objectName);
            if(ret != null)
                return ret;
        }
        return null;
    }

    /**
     * Return {@link LocalizationContext} with <code>bundle</code> as base name and <code>originalContext</code> as one of fallback bundles, which exists.
     * <code>originalContext</code> can be {@link String} or {@link LocalizationContext}.
     * @param classLoader
     * @param bundle
     * @param originalContext
     * @param locale
     * @return
     */
    public static LocalizationContext getLocalizationContext(ClassLoader classLoader, String bundle, Object originalContext, Locale locale) {
        Set<ResourceBundle> bundles;
        // A String original context is treated as another bundle base name and loaded through the
        // same class loaders; a LocalizationContext contributes its already loaded bundle,
        // appended after the new bundles.
        if(originalContext instanceof String)
            bundles = MultiResourceBundle.getBundles(
                    locale,
                    new ClassLoader[]{classLoader, Thread.currentThread().getContextClassLoader()},
                    bundle, (String)originalContext);
        else {
            bundles = MultiResourceBundle.getBundles(
                    locale,
                    new ClassLoader[]{classLoader, Thread.currentThread().getContextClassLoader()},
                    bundle);
            if(originalContext instanceof LocalizationContext)
                bundles.add(((LocalizationContext)originalContext).getResourceBundle());
        }

        // A single bundle is used directly; several are wrapped in a MultiResourceBundle so that
        // keys are looked up across all of them.
        if(bundles.size() == 1)
            return new LocalizationContext(bundles.iterator().next(), locale);
        else
            return new LocalizationContext(new MultiResourceBundle(bundles), locale);
    }
    
    /**
     * Set JSTL localization context such that it has the following order:
     *  <ul>
     *  <li><code>bundle'_'langTag</code> exists</li>
     *  <li>previous localization context</li>
     *  <li><code>bundle</code> exists</li>
     *  </ul>
     * 
     * @param classLoader
     * @param bundle
     * @param context
     */
    public static void setLocalizationContext(ClassLoader classLoader, String bundle, Context context) {
        // The resulting context is stored in request scope, so it affects only the current request
        // and overrides session or application settings read by getJSTLConfig.
        Config.set(
                context.getRequest(),
                "javax.servlet.jsp.jstl.fmt.localizationContext",
                getLocalizationContext(
                    classLoader,
                    bundle,
                    getJSTLConfig(context, "javax.servlet.jsp.jstl.fmt.localizationContext"),
                    context.getRequest().getLocale()
                )
        );
    }
    //</editor-fold>
}
