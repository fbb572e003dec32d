package velverix.ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import velverix.ui.api.Action;
import velverix.ui.api.AttributeStorage;
import velverix.ui.api.Context;
import velverix.ui.api.ContextUpdater;
import velverix.ui.api.ContextUpdaterException;
import velverix.ui.api.Provider;
import velverix.ui.api.ProviderException;
import velverix.ui.api.Scope;
import velverix.ui.api.actions.GroupAction;
import velverix.ui.api.providers.AbstractProvider;
import velverix.ui.api.providers.ActionNameProvider;
import velverix.ui.api.providers.ApplicationMethodCaller;
import velverix.ui.api.providers.ArithmeticExpressionProvider;
import velverix.ui.api.providers.ArrayProvider;
import velverix.ui.api.providers.ConstructorProvider;
import velverix.ui.api.providers.DbResultProvider;
import velverix.ui.api.providers.DeserializationProvider;
import velverix.ui.api.providers.DirectoryFileProvider;
import velverix.ui.api.providers.ExternalCmdProvider;
import velverix.ui.api.providers.FieldProvider;
import velverix.ui.api.providers.FixedProvider;
import velverix.ui.api.providers.GroupProvider;
import velverix.ui.api.providers.JNDIProvider;
import velverix.ui.api.providers.ListProvider;
import velverix.ui.api.providers.LoggerProvider;
import velverix.ui.api.providers.MapProvider;
import velverix.ui.api.providers.MethodProvider;
import velverix.ui.api.providers.NoCacheProvider;
import velverix.ui.api.providers.RequestMultiParameterProvider;
import velverix.ui.api.providers.RequestParameterMapProvider;
import velverix.ui.api.providers.RequestParameterProvider;
import velverix.ui.api.providers.RequestPathProvider;
import velverix.ui.api.providers.ResourceStreamProvider;
import velverix.ui.api.providers.SequenceProvider;
import velverix.ui.api.providers.ServletContextParamProvider;
import velverix.ui.api.providers.ServletContextRealPathProvider;
import velverix.ui.api.providers.StringFormatProvider;
import velverix.ui.api.providers.SwitchProvider;
import velverix.ui.api.providers.UploadedFileProvider;
import velverix.ui.api.util.ContextFixedVariable;
import velverix.ui.api.util.ContextProviderVariable;
import velverix.ui.api.util.ContextUpdaterList;
import velverix.ui.config.ClassLoaderSupplier;
import velverix.ui.config.ConfigAttribute;
import velverix.ui.config.ConfigConstructor;
import velverix.ui.config.ConfigFinishable;
import velverix.ui.config.ConfigInstantiate;
import velverix.ui.conversion.StringToClassConvertor;
import velverix.ui.layout.ErrorTagHandler;
import velverix.ui.layout.components.PageComponentSetter;
import velverix.ui.utility.Utility;

/**
 * An application is an Action that represents a complete
 * application. It is configured using a XML config file
 * and hosted by an {@link ApplicationDispatcher}.
 */
public class Application extends GroupAction implements AttributeStorage, ClassLoaderSupplier, ConfigFinishable {
    
    // -------- Variables --------
    /** Logger used for application specific messages */
    private final Logger log;
    
    /** List of providers */
    private final List<Provider<?>> providers = new ArrayList<Provider<?>>();

    /** List of constructor methods */
    private final List<ApplicationMethodCaller> constructorMethods = new ArrayList<ApplicationMethodCaller>();

    /** List of destructor methods */
    private final List<ApplicationMethodCaller> destructorMethods = new ArrayList<ApplicationMethodCaller>();

    /** Application attributes. */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
    
    /** Context updaters. */
    private final ContextUpdaterList<ContextUpdater> contextUpdaters = new ContextUpdaterList<ContextUpdater>();
    
    /** Class loader for this application resource bundle search */
    private final ClassLoader classLoader;
    
    /** Resource bundle representing translations of all application messages */
    private final String bundle;
    
    /** Character set to use for request parameter decoding */
    private final String charset;

    
    // -------- Construction and initialization --------

    /**
     * Creates an empty new application.
     * @param id the id of the application
     * @param defaultAction which action to execute if none is specified.
     * @param bundle default resource bundle
     * @param charset character set to use for request parameter decoding
     * @param logLevel logging level of the application logger; <code>null</code> means no logging
     * @param classPath list of comma separated paths to application specific classes (either jars or dirs)
     * @param classDir single directory with application specific classes (either jar or dirs) - cannot be combined with classpath
     */
    @ConfigConstructor(attributes = {
        @ConfigAttribute(name = "id", required = true),
        @ConfigAttribute(name = "defaultAction"),
        @ConfigAttribute(name = "bundle"),
        @ConfigAttribute(name = "charset" , defaultValue="utf8"),
        @ConfigAttribute(name = "logLevel"),
        @ConfigAttribute(name = "classpath"),
        @ConfigAttribute(name = "classdir")
    })
    public Application(String id, String defaultAction, String bundle, String charset, Level logLevel, String classPath, String classDir) throws IllegalArgumentException {
        // Java requires the superclass constructor to run first, so GroupAction receives the id
        // before the null or empty check below can reject it.
        super(id, defaultAction);
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException("Application identifier must be specified");
        this.bundle = bundle;
        this.charset = charset;
        // Both sources are rejected together, so the branch below never has to pick one over the
        // other.
        if (classDir != null && classPath != null)
            throw new IllegalArgumentException("Either classpath or classdir argument can be specified, not both");
        if (classDir != null)
            classLoader = StringToClassConvertor.getClassPathLoader(new File(classDir));
        else
            classLoader = StringToClassConvertor.getClassPathLoader(classPath);
        // A null level leaves log null, and every use of log in this class checks for null first;
        // with no level, errors from constructor and destructor methods are dropped silently.
        if (logLevel == null) {
            log = null;
        } else {
	        // Logger.getLogger returns one shared logger per name, so two applications with the
	        // same id share a logger, and the later one's level and filter replace the earlier
	        // one's.
	        log = Logger.getLogger(id);
            log.setLevel(logLevel);
            // Set application ID to logger filter to be able to distinguish log output from different applications
            log.setFilter(new Filter() {
                // This filter never rejects a record. It replaces the source method name with the
                // application id so the output shows which application logged it.
                public boolean isLoggable(LogRecord record) {
                    // getId() is read each time a record is logged, not once when the filter is
                    // created.
                    record.setSourceMethodName(getId());
                    return true;
                }
            });
        }
    }

    /**
     * Calls methods inside this application.
     */
    protected void callConstructorMethods() {
        // Methods run in the order they were added. Any Throwable, including Errors, is caught, so
        // one failing method does not stop the rest or the caller.
        for (ApplicationMethodCaller constructorMethod : constructorMethods) {
            try {
                constructorMethod.invoke(this);
            } catch (Throwable e) { // Hide errors
                if (log != null)
                    log.log(Level.INFO, "{0}: {1}", new Object[]{constructorMethod.toString(), e});
            }
        }
    }

    /**
     * Calls destructors inside this application.
     */
    protected void callDestructorMethods() {
        // Destructors follow the same rules as constructor methods: they run in the order added,
        // and a failure is only logged.
        for (ApplicationMethodCaller destructorMethod : destructorMethods) {
            try {
                destructorMethod.invoke(this);
            } catch (Throwable e) { // Hide errors
                if (log != null)
                    log.log(Level.INFO, "{0}: {1}", new Object[]{destructorMethod.toString(), e});
            }
        }
    }
    
    /**
     * Returns an application for the specified context (i.e. context must contain
     * specific application as it's root context). The specified <code>null</code>
     * value is allowed to simply the parent context following.
     * 
     * @param context context to traverse to root context
     * @return an application for the specified context
     */
    public static Application getContextApplication(Context context) {
        // Walks up the parent chain and stops at the first ApplicationContext. A null context, or
        // a chain with no ApplicationContext, gives null.
        while (context != null) {
            if (context instanceof ApplicationContext) {
                return ((ApplicationContext)context).getAction();
            }
            context = context.getParent();
        }
        return null;
    }
    
    /**
     * Returns either class loader to be used by the classes from this application
     * or <code>null</code> if no specific class loader is defined (i.e., if the
     * parent class loader should be used). 
     * 
     * @return either class loader to be used by the classes from this application
     *         or <code>null</code> if no specific class loader is defined
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }


    // -------- Application Specific --------

    /**
     * Adds a provider to this application.
     * The provider must be new.
     * The provider must be added to the gropu in right order,
     * so it can work with provided info.
     * @param provider the new provider
     */
    @ConfigInstantiate(tagNames = {
        "create", "deserialize", "fixed",                               // Simple providers
        "group", "sequence", "switch",                                  // Compound providers
        "method", "field",                                              // Middle providers
        "request", "request-multi", "request-map", "path", "upload",    // Request providers
        "array", "list", "map",                                         // Parameter providers
        "string-format", "logger", "current-action-name", "external-cmd",
        "arithmetic", "no-cache",                                       // Special provider type
        "db-result", "resource-stream", "directory-file", "jndi",       // Resource providers
        "servlet-param", "servlet-realpath"                             // Other resource providers
    }, tagClasses = {
        ConstructorProvider.class, DeserializationProvider.class, FixedProvider.class,
        GroupProvider.class, SequenceProvider.class, SwitchProvider.class,
        MethodProvider.class, FieldProvider.class,
        RequestParameterProvider.class, RequestMultiParameterProvider.class,
        RequestParameterMapProvider.class, RequestPathProvider.class, UploadedFileProvider.class,
        ArrayProvider.class, ListProvider.class, MapProvider.class,
        StringFormatProvider.class, LoggerProvider.class, ActionNameProvider.class, ExternalCmdProvider.class,
        ArithmeticExpressionProvider.class, NoCacheProvider.class,
        DbResultProvider.class, ResourceStreamProvider.class, DirectoryFileProvider.class, JNDIProvider.class,
        ServletContextParamProvider.class, ServletContextRealPathProvider.class
    })
    public void addProvider(Provider<?> provider) {
        // There is no duplicate or null check. The list keeps the order of addition, and
        // configFinish visits providers in that order.
        providers.add(provider);
    }

    /**
     * Adds an constructor method to this application.
     * @param constructorMethod the new constructor method
     */
    @ConfigInstantiate(tagNames = "on-init", tagClasses = ApplicationMethodCaller.class)
    public void addConstructor(ApplicationMethodCaller constructorMethod) {
        constructorMethods.add(constructorMethod);
    }

    /**
     * Adds an destructor method to this application.
     * @param destructorMethod the new destructor method
     */
    @ConfigInstantiate(tagNames = "on-exit", tagClasses = ApplicationMethodCaller.class)
    public void addDestructor(ApplicationMethodCaller destructorMethod) {
        destructorMethods.add(destructorMethod);
    }

    
    /**
     * Returns all providers contained in this application.
     * @return all providers contained in this application
     */
    public Iterator<Provider<?>> getProviders() {
        // The iterator is backed by the live list, so its remove() deletes the provider from this
        // application.
        return providers.iterator();
    }

    /**
     * Get application logger or null if the logger is not set.
     * @return application logger or null if the logger is not set
     */
    public Logger getLogger() {
        return log;
    }

    
    // -------- AttributeStorage implementation --------
    
    public Object getAttribute(String name) {
        // A null result means either that the name is absent or that null was stored under it.
        return attributes.get(name);
    }
    
    public void setAttribute(String name, Object value) {
        // Attributes are application-wide: ApplicationContext returns this application as its
        // attribute storage, so a value set during one request is seen by later ones.
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
    
    
    // -------- Context Updaters --------

    /**
     * Adds a new context updater to this application. Context updaters can define
     * additional variables or other features that needs to be recalculated for
     * each Context.
     * @param contextUpdater new context updater
     */
    @ConfigInstantiate(tagNames = {"page-var-fixed","page-var-provider", "page-component"}, tagClasses = {
            ContextFixedVariable.class, ContextProviderVariable.class, PageComponentSetter.class
        })
    public void addContextUpdater(ContextUpdater contextUpdater) {
        // A null updater is ignored silently instead of being added to the list.
        if (contextUpdater != null) {
            contextUpdaters.add(contextUpdater);
        }
    }


    // -------- Action Specific --------
    
    /**
     * Initializes the application (i.e. provides action objects using all providers
     * that provide an action).
     */
    public void configFinish() throws ProviderException {
        // Every provider that yields an Action is evaluated once, here, against this one shared
        // context.
        Context context = new NoRequestApplicationContext(this, " when registering provided Action instance");
        for (Provider<?> provider : providers) {
            // Only providers whose value class is Action or a subtype of it register actions; all
            // others are left for later use.
            if (Action.class.isAssignableFrom(provider.getValueClass())) {
                // An AbstractProvider with a scope other than CONTEXT is skipped with a warning.
                // Providers that do not extend AbstractProvider are registered whatever their
                // scope.
                if (provider instanceof AbstractProvider && ((AbstractProvider)provider).getScope() != Scope.CONTEXT) {
                    if (log != null)
                        log.log(Level.WARNING, "Provider ''{0}'' provides Action instances but does not specify CONTEXT scope, action was NOT registered!", provider.getId());
                    continue;
                }
                // A ProviderException from getValue propagates and stops registration of any
                // remaining providers.
                addAction((Action)provider.getValue(context));
            }
        }
    }
    
    /**
     * Executes this application in the given context. Sets the request character
     * encoding and the localization bundle, updates the context using the context
     * updaters and then executes the group action.
     * @param context a context 
     * @throws IOException if the request encoding is not supported or an I/O error occurs
     */
    @Override
    public boolean execute(Context context) throws IOException, ServletException { 
        HttpServletRequest request=context.getRequest();
        // An encoding already set by the client or container is kept. The servlet API applies
        // setCharacterEncoding only if it runs before parameters are read, so this must stay ahead
        // of the updaters and actions.
        if (charset!=null && request.getCharacterEncoding()==null)
            request.setCharacterEncoding(charset); //This affects content-type sent later

        // Without a bundle, no localization context is set for this request.
        if (bundle!=null)
            Utility.setLocalizationContext(classLoader, bundle, context);
        // Updaters run before the group action so that variables they define are available to it.
        try {
            contextUpdaters.contextUpdate(context);
        } catch (ContextUpdaterException e) {
            // Log the error
            log(context, e.getExceptions());
            // An updater failure does not abort the request: the errors are logged and attached to
            // the request, and the action still executes.
            ErrorTagHandler.addErrors(context.getRequest(), e.getExceptions());
        }

        return super.execute(context);
    }

}
