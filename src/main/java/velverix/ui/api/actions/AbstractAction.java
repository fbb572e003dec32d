package velverix.ui.api.actions;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import velverix.ui.api.Action;
import velverix.ui.api.Context;

/**
 * Abstract implementation of common Action methods.
 */
public abstract class AbstractAction implements Action {

    /** Identifier of this action */
    private final String id;

    /**
     * Creates an instance of class which implements all common abstract action constructs.
     * @param id identifier of this action
     */
    protected AbstractAction(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Log a record using the logger from the context.
     * @param context primary context of the request in which the logging takes place
     * @param level the log level
     * @param msg the log message
     * @param thrown any exception/throwable information to log
     */
    protected void log(Context context, Level level, String msg, Throwable thrown) {
        // Logging is best-effort: a null context, a context without a logger or a null level drops
        // the record without an error.
        Logger logger = (context != null) ? context.getLogger() : null;
        if (logger != null && level != null)
            logger.log(level, msg, thrown);
    }

    /**
     * Log an exception/error message using the supplied log parameters.
     * @param context primary context of the request in which the logging takes place
     * @param thrown the throwable to log
     * @param errorLevel level of the log message
     * @param errorShowTrace if true then the stacktrace of the exception is logged as well
     */
    protected final void log(Context context, Throwable thrown, Level errorLevel, boolean errorShowTrace) {
        // A null throwable logs nothing.
        if (thrown != null) {
            String msg = "Action '" + id + "' has failed";
            if (!errorShowTrace) {
                // Without a trace, only the innermost cause is reported; for a chain A caused by B
                // caused by C, the message ends with C's toString().
                while (thrown.getCause() != null)
                    thrown = thrown.getCause();
                msg += ": " + thrown.toString();
                // Clearing the throwable makes the logger print only the message, with no stack
                // trace.
                thrown = null;
            }
            log(context, errorLevel, msg, thrown);
        }
    }

    /**
     * Log an exception/error message using default error logging parameters (<tt>Level.SEVERE, true</tt>).
     * @param context primary context of the request in which the logging takes place
     * @param thrown the throwable to log
     */
    protected final void log(Context context, Throwable thrown) {
        log(context, thrown, Level.SEVERE, true);
    }

    /**
     * Log a collection of exceptions/errors using default error logging parameters (<tt>Level.SEVERE, true</tt>).
     * @param context primary context of the request in which the logging takes place
     * @param thrownCollection collection of throwable to log, order is preserved during the logging
     */
    protected final void log(Context context, Collection<? extends Throwable> thrownCollection) {
        if (thrownCollection == null)
            return;
        // Each element is logged in iteration order; null elements are skipped by the
        // single-throwable overload.
        for (Throwable thrown : thrownCollection)
            log(context, thrown, Level.SEVERE, true);
    }

    /**
     * Log a warning message.
     * @param context primary context of the request in which the logging takes place
     * @param msg the warning message
     * @param thrown any exception/throwable information to log
     */
    protected final void log(Context context, String msg, Throwable thrown) {
        // A warning is logged only if there is a message or a throwable.
        if (msg != null || thrown != null)
            log(context, Level.WARNING, msg, thrown);
    }

    /**
     * Log a warning message.
     * @param context primary context of the request in which the logging takes place
     * @param msg      the warning message
     */
    protected final void log(Context context, String msg) {
        if (msg != null)
            log(context, msg, null);
    }

}
