package velverix.ui.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Exception thrown during {@link velverix.ui.api.ContextUpdater#contextUpdate(velverix.ui.api.Context)}.
 * It collects the exceptions that occurred during the update.
 *
 * The exceptions should be <b>appended</b> during the build and throwing of an <code>ContextUpdaterException</code>, but not replaced.
 * @see ContextUpdaterException#addException(velverix.ui.api.ContextUpdaterException, java.lang.Exception)
 */
public class ContextUpdaterException extends Exception {

    /** Class id for serialization */
    private static final long serialVersionUID = -862609124681734657L;



    /** The collected exceptions, <code>null</code> if none was added yet */
    private Collection<Exception> exceptions;



    /** Creates an exception with no collected exceptions. */
    public ContextUpdaterException() {
    }

    /**
     * Creates an exception with the given collected exception.
     * @param exception the exception to add
     */
    public ContextUpdaterException(Exception exception) {
        // A null exception leaves the collection unset, so getExceptions returns an empty list.
        addException(exception);
    }
    
    /**
     * Creates an exception with the given collected exceptions.
     * @param exceptions the exceptions to add
     */
    public ContextUpdaterException(Collection<? extends Exception> exceptions) {
        addExceptions(exceptions);
    }


    /**
     * Use this method to append new exceptions to a {@link velverix.ui.api.ContextUpdaterException}.
     * Always replace your old <code>ContextUpdaterException</code> with the returned one.
     * If the new exception is a <code>ContextUpdaterException</code>, its collected exceptions are appended.
     * 
     * @param currentException The current <code>ContextUpdaterException</code> or <code>null</code> if not yet used.
     * @param newException The exception to add (<code>null</code> is ignored).
     * @return The <code>currentException</code> with the new exception appended, or a new one if <code>currentException</code> was <code>null</code>.
     */
    public static ContextUpdaterException addException(ContextUpdaterException currentException, Exception newException) {
        // The current exception, which may itself be null, is returned unchanged when there is
        // nothing to add.
        if (newException == null) // Nothing to add
            return currentException;
        
        if (currentException == null)
            currentException = new ContextUpdaterException();
        // A nested ContextUpdaterException is flattened: its collected exceptions are copied
        // rather than the exception itself, which keeps the list one level deep.
        if (newException instanceof ContextUpdaterException)
            currentException.addExceptions(((ContextUpdaterException) newException).exceptions);
        else
            currentException.addException(newException);
        return currentException;
    }




    /**
     * Adds one exception to the exception storage. Ignores <code>null</code> exception.
     * @param exception The new exception to add. <code>null</code> not accepted.
     */
    public final void addException(Exception exception) {
        if (exception == null)
            return;
        // The collection is created lazily, so an exception with nothing added keeps a null
        // storage.
        if (exceptions == null)
            exceptions = new ArrayList<Exception>();
        exceptions.add(exception);
    }

    /**
     * Append another collection of exception to the own exceptions storage.
     * <code>null</code> items are ignored.
     * @param exceptions Exception collection to append to our exception storage.
     */
    public final void addExceptions(Collection<? extends Exception> exceptions) {
        // Skipping empty input keeps the storage null instead of creating an empty list.
        if ((exceptions == null) || exceptions.isEmpty()) {
            return;
        }
        if (this.exceptions == null)
            this.exceptions = new ArrayList<Exception>();
        for (Exception e : exceptions) {
            if (e != null)
                this.exceptions.add(e);
        }
    }
    
    /**
     * Return the exception storage. The returned collection is unmodifiable.
     * @return The exception storage. The returned collection is unmodifiable.
     */
    public final Collection<Exception> getExceptions() {
        if (exceptions == null)
            return Collections.<Exception>emptyList();
        // This is a read-only view, so exceptions added later still show up through it.
        return Collections.unmodifiableCollection(exceptions);
    }    
    




    /**
     * Add all exceptions in the constructed exception storage using newline delimiters
     * to easy readability.
     * @return The beautified exception storage.
     */
    @Override
    public String toString() {
        // An exception with nothing collected prints as an empty string, without its class name.
        if ((exceptions == null) || exceptions.isEmpty())
            return "";
        StringBuilder str = new StringBuilder();
        for (Exception e : exceptions) {
            if (e != null)
                str.append(" * ").append(e).append('\n');
        }
        return str.toString();
    }




}
