package velverix.ui.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator decorator that counts items retrieved from it.
 * The limit on the number of items retrieved can be set.
 * Otherwise, the semantics of the iterator (e.g. fast-fail, etc.)
 *   is dependent on the wrapped iterator implementation.
 * 
 * 
 */
public class CountingIterator<T> implements Iterator<T> {
    /** Iterator to wrap */
    private final Iterator<? extends T> iterator;
    /** Maximal number of items to fetch from this iterator */
    private final int limit;
    /** Number of items already fetched from this iterator */
    private int count;

    /**
     * Creates a new instance of {@code CountingIterator} over the given iterator with given limit.
     * @param iterator the iterator to wrap
     * @param limit the maximal number of items to fetch from the {@code iterator}
     *          ({@link Integer#MAX_VALUE} is equivalent to {@link #CountingIterator(java.util.Iterator) })
     * @throws NullPointerException if the {@code iterator} is null
     * @throws IllegalArgumentException if the {@code limit} is negative
     */
    public CountingIterator(Iterator<? extends T> iterator, int limit) throws NullPointerException, IllegalArgumentException {
        // Both arguments are checked eagerly so a bad wrapper fails at construction rather than on
        // first use.
        if (iterator == null)
            throw new NullPointerException("Iterator cannot be null");
        if (limit < 0)
            throw new IllegalArgumentException("Limit cannot be negative");
        this.iterator = iterator;
        this.limit = limit;
        this.count = 0;
    }

    /**
     * A shortcut for {@link #CountingIterator(java.util.Iterator, int) CountingIterator(iterator, Integer.MAX_VALUE)}.
     * @param iterator the iterator to wrap
     */
    public CountingIterator(Iterator<? extends T> iterator) {
        // Integer.MAX_VALUE acts as "no limit"; getLimit reports it as -1.
        this(iterator, Integer.MAX_VALUE);
    }

    /**
     * Returns the number of items already fetched from this iterator.
     * @return the number of items already fetched from this iterator
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the maximal number of items to fetch from the {@code iterator}
     *  or -1 if no limit is set.
     * @return the maximal number of items to fetch from the {@code iterator}
     *  or -1 if no limit is set
     */
    public int getLimit() {
        // An explicit limit of Integer.MAX_VALUE also reads back as -1.
        return limit == Integer.MAX_VALUE ? -1 : limit;
    }

    /**
     * Returns whether the iterator has more elements.
     * The returned value depends on the {@code limit} passed to the constructor
     *   and on wrapped iterator behavior.
     * @return true if the iterator has more elements and the limit set in constructor was not reached
     */
    @Override
    public boolean hasNext() {
        // The wrapped iterator is not queried once the limit is reached, so it is never advanced
        // past the limit.
        return count < limit ? iterator.hasNext() : false;
    }

    /**
     * Returns the next element provided by the wrapped iterator.
     * Behavior of this method is dependent on the {@code limit}
     *  set in the constructor and on wrapped iterator behavior.
     * @return the next element
     * @throws NoSuchElementException iff the limit set in constructor was reached
     * @see Iterator#next() 
     */
    @Override
    public T next() {
        // The limit is checked before delegating, so the wrapped iterator is not touched after the
        // limit.
        if (count >= limit)
            throw new NoSuchElementException("Limit of " + limit + " was reached");
        T object = iterator.next();
        // Counted only after a successful next, so an exception from the wrapped iterator leaves
        // the count unchanged.
        count ++;
        return object;
    }

    /**
     * Removes from the underlying iterator the last element returned
     * by the iterator.
     * @see #next()
     * @see Iterator#remove() 
     */
    @Override
    public void remove() {
        // Delegated directly and not counted; removal does not restore the limit.
        iterator.remove();
    }

}
