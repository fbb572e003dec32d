package velverix.ui;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import velverix.ui.api.Action;
import velverix.ui.api.AttributeStorage;
import velverix.ui.api.Context;

/**
 * This class provides simple context not bound to the servlet requests.
 * It can be used to initiate the output of action that does not require any
 * request parameters, or passed into to a {@link Provider} that does not
 * require any context. Such implementation allows to use the same
 * application components all throughout the engine without big modifications.
 * E.g., {@link Provider}s does not need to have different
 * {@link Provider#getValue(velverix.ui.api.Context) } for calling
 * from {@link Action#execute(velverix.ui.api.Context) } and
 * from {@link ContextUpdater#contextUpdate(velverix.ui.api.Context) }.
 *
 */
public class NoRequestApplicationContext implements Context {
    /** Reference to the application that is used for the application storage */
    private final Application application;
    /** Message to append to the thrown {@link IllegalStateException}s */
    private final String exceptionMessage;

    /**
     * Creates new instance of no-request application context.
     * This context only allows calling the {@link #getAttributeStorage()} and
     * {@link #getLogger()} methods, the others raise an {@link IllegalStateException}.
     * @param application reference to the application
     */
    public NoRequestApplicationContext(Application application) {
        // An empty message leaves the exception texts with nothing extra inserted.
        this(application, "");
    }

    /**
     * Creates new instance of no-request application context.
     * This context only allows calling the {@link #getAttributeStorage()} and
     * {@link #getLogger()} methods, the others raise an {@link IllegalStateException}.
     * @param application reference to the application
     * @param exceptionMessage message to append to the {@link IllegalStateException}
     *          thrown when the requests support is called
     */
    public NoRequestApplicationContext(Application application, String exceptionMessage) {
        this.application = application;
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * This context is always top-level, so getToplevelName stops here and then calls getAction,
     * which throws.
     */
    @Override
    public Context getParent() {
        return null;
    }

    @Override
    public AttributeStorage getAttributeStorage() {
        // The application itself serves as the attribute storage, so the CONTEXT scope reads and
        // writes application attributes.
        return application;
    }

    @Override
    public Logger getLogger() {
        return application.getLogger();
    }

    /**
     * Every request-bound method throws, so SESSION, FLASH, REQUEST and TRANSACTION scopes cannot
     * be used with this context.
     */
    @Override
    public Action getAction() {
        throw new IllegalStateException("Context's action cannot be used"
                + getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    @Override
    public ServletContext getServletContext() {
        throw new IllegalStateException("Context's servlet cannot be used"
                + getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    @Override
    public HttpServletRequest getRequest() {
        throw new IllegalStateException("Context's request cannot be used"
                + getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    /**
     * TRANSACTION scope calls this through Scope.getTransactionId and therefore fails with this
     * exception.
     */
    @Override
    public String[] getRequestParameterValues(String name) {
        throw new IllegalStateException("Context's request cannot be used"
                + getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    /**
     * The exception thrown is IllegalStateException, not the UnsupportedOperationException the
     * signature declares.
     */
    @Override
    public File getUploadedFile(String name) throws UnsupportedOperationException {
        throw new IllegalStateException("Context's request cannot be used"
                + getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    @Override
    public String getPath() {
        throw new IllegalStateException("Context's request cannot be used" +
                getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    @Override
    public String getPathInfo() {
        throw new IllegalStateException("Context's request cannot be used" +
                getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    @Override
    public HttpServletResponse getResponse() {
        throw new IllegalStateException("Context's response cannot be used" +
                getExceptionMessage() + ", use only providers that are not based on HTTP request");
    }

    /**
     * No request is being processed, so zero is reported instead of throwing.
     */
    @Override
    public long getProcessingTime() {
        return 0;
    }

    /**
     * Returns the message to append to the {@link IllegalStateException}
     * @return the message to append to the {@link IllegalStateException}
     */
    protected String getExceptionMessage() {
        // The null check lets callers pass a null message without "null" appearing in the
        // exception text.
        return exceptionMessage == null ? "" : exceptionMessage;
    }

}
