package velverix.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velverix.ui.config.XmlConfig;
import velverix.ui.utility.Utility;

import org.xml.sax.InputSource;

/**
 * ApplicationDispatcher is a servlet or a servlet filter that can host different
 * applications and dispatch the requests to correct application. Each
 * application can be described by a XML config. The config can be reloaded on
 * fly while the Application Dispatcher is running, for example to change some
 * provider or to get in some new applications.<p>
 * The dispatcher can use a separate thread to check a directory for any changes
 * in the config files. If any such file is changed (or added), it is reloaded as
 * a new application. The old version is erased.<p>
 * Requests are dispatched according to the application id that follows
 * the servlet path, e.g. the path <code>openSearch/query</code>
 * is passed to the application with id "openSearch".
 *
 */
public class ApplicationDispatcher extends HttpServlet implements Filter {

    // -------- Initialization and setup --------
    
    /** This is necessary for serialization. It is not used. */
    private static final long serialVersionUID = 1L;

    /**
     * Default watch time for the change watcher, who checks if files in
     * a watched folder have been modified.
     */
    private static final long DEFAULT_WATCH_TIME = 3000;

    /** Default maximal size of uploaded file */
    private static final int DEFAULT_UPLOAD_MAX_SIZE = 1 << 20; // 1MB

    /** Suffix used with filtering of application config files */
    @Deprecated
    private static final String DEFAULT_FILE_SUFFIX = ".xml";

    /** Regex used with filtering of application config files */
    private static final String DEFAULT_FILE_REGEX=".*(?<!-disabled)\\.xml";

    /** Flag indicating whether the upload library is available or not */
    private static final boolean isFileUploadLibraryAvailable;

    /** Check if the upload library is available or not */
    static {
        // A temporary is needed because a static final field cannot be assigned in both the try
        // and the catch. The check runs once, with the context class loader of the thread that
        // initializes this class.
        boolean isFileUploadLibraryAvailableTemp;
        try {
            Thread.currentThread().getContextClassLoader().loadClass("com.oreilly.servlet.MultipartRequest");
            isFileUploadLibraryAvailableTemp=true;
        } catch (ClassNotFoundException e) {
            isFileUploadLibraryAvailableTemp=false;
        }
        isFileUploadLibraryAvailable = isFileUploadLibraryAvailableTemp;
    }


    // -------- Variables --------

    /** 
     * directory to which temporary files are uploaded to.
     * If not present, it is set to the default value ("java.io.tmpdir" system property).
     */
    private String uploadDir=System.getProperty("java.io.tmpdir");

    /**
     * maximal size of the uploaded file
     * If not present, it is set to the default value (<code>DEFAULT_UPLOAD_MAX_SIZE</code> used above).
     */
    private int uploadMaxSize=DEFAULT_UPLOAD_MAX_SIZE;

    /** The logger for this dispatcher. */
    private final Logger logger = Logger.getLogger(ApplicationDispatcher.class.getName());

    /**
     * Registry of the applications that are part of this servlet.
     * The key is the application ids of the applications and the value is the application object.
     * An empty id string (id="") means that the application on which the servlet request is sent, responds
     * also for the root context (i.e. when only the servlet is given without any application id) and
     * all the unknown application names.
     */
    private final Map<String, Application> applications = Collections.synchronizedMap(new HashMap<String, Application>());

    /**
     * application to execute if only the servlet is given (i.e. with no application ID) or the specified application is unknown<br>
     * <TT>null</TT> means unimplemented default application (i.e. returns 404)
     */
    private String defaultApplication;

    /** The thread that watches the directory containing applications */
    private ApplicationDispatcherChangeWatcher watchThread;

    /** The servlet context for this servlet dispatcher */
    private ServletContext servletContext;

    /**
     * Retursn the servlet context for this servlet dispatcher.
     * @return the servlet context for this servlet dispatcher
     */
    public ServletContext getServletContext() {
        return servletContext;
    }


    // -------- Servlet filter initialization --------

    @Override
    public void init(FilterConfig config) throws ServletException {
        // The servlet context must be stored before init(...), which uses it to resolve a relative
        // configDir.
        this.servletContext=config.getServletContext();
        init(
                config.getInitParameter("configDir"),
                config.getInitParameter("rootAppConfig"),
                config.getInitParameter("fileSuffix"),
                config.getInitParameter("fileRegex"),
                config.getInitParameter("watchTime"),
                config.getInitParameter("uploadDir"),
                config.getInitParameter("uploadMaxSize"));
    }


    // -------- Servlet initialization --------

    /**
     * Initializes a ApplicationDispatcher. This is called before handling the
     * first servlet request. Therefore, all initialization should be done here
     * such as reading the configuration from XML and loading the applications.
     * Also starts the ApplicationDispatcherChangeWatcher to monitor the
     * application directory.
     * @throws ServletException if something goes wrong.
     */
    @Override
    public void init() throws ServletException {
        // Same as the filter variant: the servlet context is set before init(...) resolves a
        // relative configDir.
        this.servletContext=getServletConfig().getServletContext();
        init(
                getInitParameter("configDir"),
                getInitParameter("rootAppConfig"),
                getInitParameter("fileSuffix"),
                getInitParameter("fileRegex"),
                getInitParameter("watchTime"),
                getInitParameter("uploadDir"),
                getInitParameter("uploadMaxSize"));
    }


    // -------- Servlet Utils --------

    /**
     * Initializes the servlet dispatcher.
     * @param configDir directory with the application config files
     * @param rootAppConfig config file of root application
     * @param fileSuffix filter of files in the configDir directory
     * @param fileRegex filter of files in the configDir directory
     * @param watchTime how frequently to watch the directory
     * @param uploadDir directory to upload uploaded files to
     * @param uploadMaxSize maximum allowed size of the uploaded file
     * @throws NumberFormatException if the watch time is not a number
     */
    protected void init(String configDir, String rootAppConfig, String fileSuffix, String fileRegex, String watchTime, String uploadDir, String uploadMaxSize) throws NumberFormatException {
        // Re-initialization stops the previous watcher thread first, so only one thread ever
        // watches the directory.
        if (watchThread!=null) destroy();

        // Init the upload directory and its maximum size
        if (uploadDir!=null)
            this.uploadDir=uploadDir;
        // The upload directory is checked even when the upload library is missing and even when a
        // root application config is used.
        File uploadDirCheck=new File(this.uploadDir);
        if (!uploadDirCheck.isDirectory() || !uploadDirCheck.canWrite())
            throw new IllegalArgumentException("Upload directory '"+this.uploadDir+"' is not writable");
        if (uploadMaxSize!=null) {
            try {
                // For a value such as "0", the field is assigned before the check throws. That
                // IllegalArgumentException is not a NumberFormatException, so it passes the catch
                // below unchanged.
                this.uploadMaxSize=Integer.parseInt(uploadMaxSize);
                if (this.uploadMaxSize<=0)
                    throw new IllegalArgumentException("Maximal upload size '"+uploadMaxSize+"' is not positive");
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Maximal upload size '"+uploadMaxSize+"' is not a number");
            }
        }

        // If root application config file is provided, use it and continue normally
        if (rootAppConfig!=null) {
            try {
                // The path is tried first as a classpath resource relative to this class, and
                // opened as a file only if no such resource exists.
                InputStream rootAppConfigStream = getClass().getResourceAsStream(rootAppConfig);
                if (rootAppConfigStream==null) // Try opening as a file
                    rootAppConfigStream = new FileInputStream(rootAppConfig);
                // The root application is registered under the empty id and becomes the default
                // for every path.
                Application rootApp = XmlConfig.parse(new InputSource(rootAppConfigStream), Application.class);
                rootApp.callConstructorMethods();
                applications.put("", rootApp);
                defaultApplication = "";
            } catch (Exception e) {
                throw new IllegalArgumentException(getParseExceptionMessage(e, rootAppConfig));
            }
            // In root-application mode, configDir, fileSuffix, fileRegex and watchTime are
            // ignored, and no watcher thread is started.
            return;
        }

        // Init config directory
        if (configDir==null)
            throw new IllegalArgumentException("Directory must be specified via parameter 'configDir'");
        File configDirFile=new File(configDir);
        // A relative configDir is resolved against the web application root by way of the servlet
        // context.
        if (!configDirFile.isAbsolute()) // use ServletContext to resolve the path if needed
            configDirFile=new File(servletContext.getRealPath(configDir));

        // Both filters cannot be specified at once
        if (fileSuffix!=null && fileRegex!=null)
            throw new IllegalArgumentException("Cannot combine both the parameters 'fileSuffix' and 'fileRegex'!");

        // Init filename regex filter
        if (fileSuffix==null && fileRegex==null) {
            // The default pattern accepts names ending in ".xml" except those ending in
            // "-disabled.xml": "search.xml" loads, "search-disabled.xml" does not.
            fileRegex=DEFAULT_FILE_REGEX;
        } else
        if (fileSuffix!=null) {
            // Only dots are escaped, so the suffix ".xml" becomes the regex ".*\.xml".
            fileRegex=".*"+fileSuffix.replace(".","\\.");
        } 

        // Create and run the watch thread
        watchThread=new ApplicationDispatcherChangeWatcher(this, configDirFile,
                fileRegex,
                watchTime==null?DEFAULT_WATCH_TIME:Long.parseLong(watchTime));
        // The thread starts only after watchTime is parsed; a non-numeric value throws
        // NumberFormatException and leaves watchThread null.
        watchThread.start();
    }


    /**
     * Returns readable message composed of the messages of the exception and all its causes.
     * @param e exception caught during parsing
     * @param configSource source of the config file: absolute path, relative path or URL
     * @return readable message
     */
    protected String getParseExceptionMessage(Exception e, String configSource) {
        StringBuilder message=new StringBuilder("Error parsing '").append(configSource).append('\'');
        // Each cause adds its message, or its toString() when the message is null, for example
        // "Error parsing 'a.xml': outer message: inner message".
        for (Throwable cause=e; cause!=null; cause=cause.getCause()) {
            message.append(": ").append(cause.getMessage()==null?cause.toString():cause.getMessage());
        }
        return message.toString();
    }


    // -------- Destructor and Destruction Utils --------

    /**
     * Destructs servlet dispatcher. This will interrupt the watch thread.
     */
    @Override
    public void destroy() {
        if (watchThread!=null) {
            // The thread is interrupted but not joined, so it may still be finishing when destroy
            // returns.
            watchThread.interrupt();
            watchThread=null;
        }
    }


    // -------- Application Registry --------
    
    /**
     * Adds an application to be dispatched by this dispatcher.
     * @param application new application.
     */
    public void addApplication(Application application) {
        // Constructor methods run before the application is published in the map, so no request
        // sees it uninitialized. The replaced application's destructors run only after it has
        // stopped being reachable.
        application.callConstructorMethods();
        Application previousApp=applications.put(application.getId(), application);
        if (previousApp!=null) {
            previousApp.callDestructorMethods();
            logger.log(Level.INFO, "Application ''{0}'' reloaded", application.getId());
        } else {
            logger.log(Level.INFO, "Application ''{0}'' started", application.getId());
        }
        // The first application registered becomes the default when none is set.
        if (defaultApplication==null)
            setDefaultApplication(application.getId());
    }

    /**
     * Remove an application to be dispatched by this dispatcher.
     * @param id id of the application to be removed
     * @return <code>true</code> if the application was removed, <code>false</code> if no such application exists
     */
    public boolean removeApplication(String id) {
        Application application;
        // Holding the synchronized map's own lock makes the removal and the iteration that picks a
        // new default atomic. Destructors then run outside the lock.
        synchronized (applications) {
            application=applications.remove(id);
            if (application==null)
                return false;
            // The new default is whichever remaining application the HashMap iterates first, so
            // which one is picked is not defined.
            if (defaultApplication!=null && defaultApplication.equals(application.getId()))
                // Default application was removed - set new default
                setDefaultApplication(applications.isEmpty()?null:applications.values().iterator().next().getId());
        }
        application.callDestructorMethods();
        logger.log(Level.INFO, "Application ''{0}'' removed", application.getId());
        return true;
    }

    /**
     * Loads an application and registers it to this application dispatcher.
     * This method is used by the {@link ApplicationDispatcherChangeWatcher}.
     * @param configFile application config file (XML format)
     * @return id of the application or <code>null</code> if the application could not be loaded
     */
    public String loadApplication(File configFile) {
        // Any failure is logged and null is returned, so a broken config leaves any previously
        // loaded version of that application running.
        try {
            Application application = XmlConfig.parse(configFile, Application.class);
            addApplication(application);
            return application.getId();
        } catch (Exception e) {
            logger.severe(getParseExceptionMessage(e, configFile.getAbsolutePath()));
            return null;
        }
    }


    // -------- Default Application --------

    /**
     * Sets the default application.
     * An empty string ("") means that the default application is the servlet itself.
     * @param defaultApplicationName ID of the default application to be set
     */
    public void setDefaultApplication(String defaultApplicationName) {
        // This branch only decides what to log; the field is always assigned below, even when the
        // value does not change.
        if (defaultApplication==null)
            logger.log(Level.INFO, "Setting default application to: {0}", defaultApplicationName);
        else if (defaultApplicationName==null)
            logger.log(Level.INFO, "Removing default application: {0}", defaultApplication);
        else if (!defaultApplication.equals(defaultApplicationName))
            logger.log(Level.INFO, "Changing default application to: {0}", defaultApplicationName);
        defaultApplication=defaultApplicationName;
    }


    // -------- Servlet filter mehods --------

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests, and HTTP requests that no application handles, go on down the filter
        // chain.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            // As a filter, dispatch goes by the servlet path; the servlet variant prefers the path
            // info.
            if (!processRequest((HttpServletRequest)request, (HttpServletResponse)response, ((HttpServletRequest)request).getServletPath()))
                chain.doFilter(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }


    // -------- Servlet Methods --------

    /**
     * Handle one single call via the servlet (or the servlet filter).
     * It will dispatch the servlet request and response to the correct
     * application.
     * @param request the servlet request object which contains the servlet request from client.
     * @param response the servlet response object which will contain the
     * result of the client request.
     * @throws ServletException if the servlet encounters difficulty
     * @throws IOException if the servlet encounters difficulty
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Get the path from app dispatcher root to the request
        String path=request.getPathInfo();

        // Fall back to the servlet path if there is no path info
        if (path==null)
            path=request.getServletPath();

        // A request that no application handles is answered with 404.
        if (!processRequest(request,response,path))
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
    
    /**
     * Processes a request with the known path to the correct application.
     * Here, the {@link ApplicationContext} is created and the action invoked.
     * 
     * @param request request for the servlet
     * @param response response for the servlet
     * @param path the path from application dispatcher root to the request. It should not
     *      start nor end with a '/'.
     * @return <code>true</code> if the request was handled
     * 
     * @throws ServletException if the servlet encounters difficulty
     * @throws IOException if the servlet encounters difficulty
     */
    protected boolean processRequest(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
        
        // Eliminate leading / trailing slashes in the path
        path = Utility.trimPathSeparators(path);

        // When the root application ("") is the default, the path gets a leading '/' ("query"
        // becomes "/query"), so it is never empty and the redirect below is skipped.
        if (defaultApplication!=null && defaultApplication.isEmpty()) {
            path='/'+path;
        }
        
        // An empty path is reached only when the default is not the root application; the client
        // is then redirected to the default application.
        if (path.length()==0) {
            // This is the root context, redirect to root application
            return Utility.sendRedirect(request, response, null, defaultApplication);
        }
        
        // Build the context and activate it
        ApplicationContext context;
        // The context class depends only on whether the library is available. The upload context
        // itself falls back to plain handling for non-multipart requests.
        if (isFileUploadLibraryAvailable)
            context=new ApplicationContextWithUpload(request, response, getServletContext(), path, applications, uploadDir, uploadMaxSize);
        else
            context=new ApplicationContext(request, response, getServletContext(), path, applications);
        // If no action is resolved, the result is false, which gives a 404 from the servlet or
        // passes the request on down the filter chain.
        return (context.getAction()!=null) && context.getAction().execute(context);
    }

}
