package velverix.ui.api.util;

import java.util.ArrayList;
import java.util.List;

import velverix.ui.api.Context;
import velverix.ui.api.ContextUpdater;
import velverix.ui.api.ContextUpdaterException;

/**
 * List of {@link ContextUpdater} implementation that invokes all {@link ContextUpdater}s in given order.
 * 
 * @param <T> type of {@link ContextUpdater} to list
 * 
 */
public class ContextUpdaterList<T extends ContextUpdater> implements ContextUpdater {
    
    /** List of {@link ContextUpdater}s **/
    private List<T> contextUpdaters;

    /**
     * Creates a new empty instance of {@link ContextUpdaterList}.
     */
    public ContextUpdaterList() {
    }

    /**
     * Creates a new instance of {@link ContextUpdaterList} with one updater.
     * 
     * @param contextUpdater an initial updater for the list
     */
    public ContextUpdaterList(T contextUpdater) {
        addInitializeList(contextUpdater);
    }


    /**
     * Returns the current size of this list
     * 
     * @return the current size of this list
     */
    public int size() {
        // The backing list is created lazily by the first non-null add, so null means empty.
        return contextUpdaters == null ? 0 : contextUpdaters.size();
    }
    
    /**
     * Returns the context updater at specified {@code index}
     * 
     * @param index the index of the searched {@link ContextUpdater}
     * @return the context updater at specified {@code index}
     * @throws IndexOutOfBoundsException if the specified {@code index} does not
     *         point to an valid element
     */
    public T get(int index) throws IndexOutOfBoundsException {
        // Without a backing list every index is out of range; the message reports the interval
        // [0;0).
        if (contextUpdaters == null)
            throw new IndexOutOfBoundsException("Index " + index + " is not within [0;" + size() + ") interval");
        return contextUpdaters.get(index);
    }

    /**
     * Initializes the list if is needed and appends the contextUpdater (if not null)
     * 
     * @param contextUpdater the context updater
     */
    private void addInitializeList(T contextUpdater) {
        // Null updaters are dropped silently, so size counts only real updaters.
        if (contextUpdater == null)
            return;
        if (contextUpdaters == null)
            contextUpdaters = new ArrayList<>();
        contextUpdaters.add(contextUpdater);
    }

    /**
     * Adds {@code contextUpdater} to the end of this list. If {@code contextUpdater} is {@code null}
     * then nothing is executed.
     * 
     * @param contextUpdater the context updater, can be null
     */
    public void add(T contextUpdater) {
        addInitializeList(contextUpdater);
    }

    /**
     * Removes an element from specified {@code index}
     * @param index the index of element to be removed
     * @return the removed element
     * @throws IndexOutOfBoundsException if the specified {@code index} does not
     *         point to an valid element
     */
    public T remove(int index) {
        if (contextUpdaters == null)
            throw new IndexOutOfBoundsException("Index " + index + " is not within [0;" + size() + ") interval");
        return contextUpdaters.remove(index);
    }

    /**
     * Updates the current {@code context}
     * 
     * @param context The current context
     * @throws ContextUpdaterException if anything goes wrong
     */
    @Override
    public void contextUpdate(Context context) throws ContextUpdaterException {
        // An empty list is a no-op.
        if (contextUpdaters == null)
            return;
        
        ContextUpdaterException exception = null;
        // Every updater runs even when an earlier one fails; failures are merged and thrown once
        // after the loop, so later updaters still set their values.
        for (ContextUpdater contextUpdater : contextUpdaters) {
            try {
                contextUpdater.contextUpdate(context);
            } catch(ContextUpdaterException e) {
                exception = ContextUpdaterException.addException(exception, e);
            }
        }
        if (exception != null)
            throw exception;
    }

    @Override
    public String toString() {
        return contextUpdaters == null ? "[]" : contextUpdaters.toString();
    }

}
