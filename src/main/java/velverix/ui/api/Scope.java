package velverix.ui.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import velverix.ui.conversion.Convertors;

/**
 * Defines scope objects and classes.
 * <ul>
 * <li><b>Global scope:</b> objects shared by everything running within
 * the application.</li>
 * <li><b>Context scope:</b> provides access to the context's attributeStorage
 * objects.</li>
 * <li><b>Session scope:</b> retrieves objects that persist across multiple
 * user's requests.</li>
 * <li><b>Request scope:</b> Request scope is a scope for storing objects that
 * are used during the processing of a single request.</li>
 * </ul>
 *
 */
public enum Scope {

    /**
     * Global scope mantains its object as long as the application runs in the
     * virtual machine.
     */
    GLOBAL,
    /**
     * Context scope mantains its object in the context's attribute storage.
     */
    CONTEXT,
    /**
     * Session scope mantains its object as long as a user's session is active.
     */
    SESSION,
    /**
     * Request scope mantains its object as long as the request is active.
     */
    REQUEST,
    /**
     * Flash scope is a kind of session scope whose objects are removed
     * once they are read.
     */
    FLASH,
    /**
     * Extension of request scope. Transaction scope maintains its object as
     * long as its set of requests is active. It provides additional attribute
     * storage within the session for interactions between requests that share
     * the same transaction identifier.
     */
    TRANSACTION;
    /** The map of global scope attributes */
    private static final Map<String, Object> globalScopeAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
    /** The prefix of flash objects within session */
    private static final String FLASH_SCOPE_SESSION_PREFIX = Scope.class.getName() + ".flash.";
    /** The prefix of transaction storages within session */
    private static final String TRANSACTION_SCOPE_SESSION_PREFIX = Scope.class.getName() + ".transactionStorage.";
    /** The request parameter name that should be used to pass the transactionId */
    public static final String TRANSACTION_SCOPE_REQUEST_PARAMETER = "transactionId";

    /**
     * General get method for objects.
     *
     * @param context Provide context information (necessary in most
     *          scopes).
     * @param id the key name under which the object was stored.
     * @return an object.
     */
    public Object get(Context context, String id) {
        // The GLOBAL map is a synchronized static map shared by every application in this virtual
        // machine.
        switch (this) {
            case GLOBAL:
                return globalScopeAttributes.get(id);
            case CONTEXT:
                AttributeStorage attributeStorage = context.getAttributeStorage();
                return attributeStorage != null ? attributeStorage.getAttribute(id) : null;
            case TRANSACTION:
                AttributeStorage transactionStorage = getTransactionStorage(context, false);
                return transactionStorage != null ? transactionStorage.getAttribute(id) : null;
            case FLASH:
                // FLASH is stored as a prefixed session attribute; it falls into SESSION so it
                // shares the per-application naming.
                id = FLASH_SCOPE_SESSION_PREFIX + id;
                // Falltrough is intentional !!!
            case SESSION:
                // getSession(false) is used so reading never creates a session; no session means
                // nothing is stored.
                HttpSession session = context.getRequest().getSession(false);
                if (session == null)
                    return null;
                else {
                    // Session names are prefixed with the top-level action id, so the same id in
                    // different applications does not clash.
                    id = getToplevelName(context) + id;
                    Object ret = session.getAttribute(id);
                    // Flash values are single-use: reading one removes it from the session.
                    if (this == Scope.FLASH && ret != null)
                        session.removeAttribute(id);
                    return ret;
                }

            case REQUEST:
                return context.getRequest().getAttribute(id);
            default:
                throw new InternalError("Get method was not defined for scope " + this);
        }
    }

    /**
     * Get casted values to convenient usage.
     *
     * @param <T> Object type.
     * @param context Provide context information (necessary in most
     *          scopes).
     * @param id the key name under which the object was stored.
     * @param provider Provider making use of the scope.
     * @return an object retrieved from the given scope of requested value of
     *          provider type.
     * @throws ProviderException Exception thrown by a Provider.
     */
    public <T> T providerGet(Context context, String id, Provider<? extends T> provider) throws ProviderException {
        try {
            // Primitive classes are wrapped because cast on a primitive Class object would reject
            // every boxed value.
            return Convertors.wrapPrimitiveType(provider.getValueClass()).cast(get(context, id));
        } catch (ClassCastException ex) {
            String message = "Cached item name clash - " + this + " cache has object '" + id + "' but it is not instance of " + provider.getValueClass();

            // It is not an error if this is the SESSION scope, so just return null
            if (this != SESSION) {
                // For every scope except SESSION a type clash is an error; in SESSION it is logged
                // and treated as missing.
                throw new ProviderException(provider, message);
            } else {
                Logger log = context.getLogger();
                if (log != null) {
                    log.log(Level.WARNING, message);
                }
                return null;
            }
        }
    }

    /**
     * Set a scoped object.
     *
     * @param context Provide context information (necessary in most
     *          scopes).
     * @param id the key name under which the object was stored.
     * @param value the value as Object to be scoped, e.g. for further request.
     */
    public void set(Context context, String id, Object value) {
        switch (this) {
            case GLOBAL:
                globalScopeAttributes.put(id, value);
                break;
            case CONTEXT:
                AttributeStorage attributeStorage = context.getAttributeStorage();
                if (attributeStorage != null) {
                    attributeStorage.setAttribute(id, value);
                }
                break;
            case TRANSACTION:
                // Writing with create set forces a transaction id and storage to exist, unlike get
                // and remove.
                getTransactionStorage(context, true).setAttribute(id, value);
                break;
            case FLASH:
                id = FLASH_SCOPE_SESSION_PREFIX + id;
                // Falltrough is intentional !!!
            case SESSION:
                // getSession() with no argument creates a session when there is none, so writes
                // always succeed.
                context.getRequest().getSession().setAttribute(getToplevelName(context) + id, value);
                break;
            case REQUEST:
                context.getRequest().setAttribute(id, value);
                break;
            default:
                throw new InternalError("Set method was not defined for scope " + this);
        }
    }

    /**
     * removes an item under the given id.
     *
     * @param context Provide context information (necessary in most
     *          scopes).
     * @param id the key name to be removed.
     */
    public void remove(Context context, String id) {
        switch (this) {
            case GLOBAL:
                globalScopeAttributes.remove(id);
                break;
            case CONTEXT:
                AttributeStorage attributeStorage = context.getAttributeStorage();
                if (attributeStorage != null) {
                    attributeStorage.removeAttribute(id);
                }
                break;
            case TRANSACTION:
                AttributeStorage transactionStorage = getTransactionStorage(context, false);
                if (transactionStorage != null) {
                    transactionStorage.removeAttribute(id);
                }
                break;
            case FLASH:
                id = FLASH_SCOPE_SESSION_PREFIX + id;
                // Falltrough is intentional !!!
            case SESSION:
                // This also creates a session if there is none, even though nothing can be removed
                // from it.
                context.getRequest().getSession().removeAttribute(getToplevelName(context) + id);
                break;
            case REQUEST:
                context.getRequest().removeAttribute(id);
                break;
            default:
                throw new InternalError("Set method was not defined for scope " + this);
        }
    }

    /**
     * Get the transaction identifier from the specified context (request). If
     * there is none and {@code create} is set, forge it.
     *
     * @param context from which should the transactionId be obtained.
     * @param create whether to create a new transactionId if there is none
     * @return the transactionId obtained from the given context.
     */
    public static String getTransactionId(Context context, boolean create) {
        if (context == null) {
            return null;
        }

        // A request parameter takes priority over an id stored earlier in the same request; only
        // the first value is used.
        String[] transactionReqVar = context.getRequestParameterValues(TRANSACTION_SCOPE_REQUEST_PARAMETER);
        if (transactionReqVar != null && transactionReqVar.length >= 1) {
            return transactionReqVar[0];
        }

        Object transactionId = REQUEST.get(context, TRANSACTION_SCOPE_REQUEST_PARAMETER);
        if (transactionId != null && transactionId instanceof String) {
            return (String) transactionId;
        }

        if (!create) {
            return null;
        }

        transactionId = UUID.randomUUID().toString();
        // The new id is kept as a request attribute so later lookups in the same request return
        // the same transaction.
        REQUEST.set(context, TRANSACTION_SCOPE_REQUEST_PARAMETER, transactionId);
        return transactionId.toString();
    }

    /**
     * Get the transaction storage for the given context. Use the
     * transactionStorage to store additional parameters to ensure they are
     * available to the next request. The storage is kept in the session.
     *
     * @param context the Context within which to lookup the TransactionStorage.
     * @param create in case the storage doesn't exists, should it be created
     * @return the TransactionStorage for the context's transaction or <code>null</code>
     */
    protected static AttributeStorage getTransactionStorage(Context context, boolean create) {
        String transactionId = getTransactionId(context, create);
        if (transactionId == null) {
            return null;
        }

        Object transactionStorage = context.getRequest().getSession().getAttribute(TRANSACTION_SCOPE_SESSION_PREFIX + transactionId);
        // A non-storage object under this key is treated as absent and, when create is set, is
        // replaced.
        if (transactionStorage == null || !(transactionStorage instanceof AttributeStorage)) {
            if (!create) {
                return null;
            }

            transactionStorage = new AttributeStorage() {

                // The storage is held in the session, so concurrent requests sharing the session
                // reach it through a synchronized map.
                private final Map<String, Object> storage = Collections.synchronizedMap(new HashMap());

                @Override
                public Object getAttribute(String name) {
                    return storage.get(name);
                }

                @Override
                public void setAttribute(String name, Object value) {
                    storage.put(name, value);
                }

                @Override
                public void removeAttribute(String name) {
                    storage.remove(name);
                }
            };
            context.getRequest().getSession().setAttribute(TRANSACTION_SCOPE_SESSION_PREFIX + transactionId, transactionStorage);
        }

        return (AttributeStorage) transactionStorage;
    }

    /**
     * Without an existing transaction id this does nothing and never creates a session.
     */
    public static void removeTransactionStorage(Context context) {
        String transactionId = getTransactionId(context, false);
        if (transactionId == null) {
            return;
        }

        HttpSession session = context.getRequest().getSession(false);
        if (session != null) {
            session.removeAttribute(TRANSACTION_SCOPE_SESSION_PREFIX + transactionId);
        }
    }

    /**
     * For session-based scopes use only application-specific names. The
     * application action is taken from the top-most context within the current
     * context's parents.
     */
    protected static String getToplevelName(Context context) {
        // Session names come from the outermost context, so nested contexts of one application
        // share session attributes.
        while (context.getParent() != null) {
            context = context.getParent();
        }

        return context.getAction().getId();
    }

}
