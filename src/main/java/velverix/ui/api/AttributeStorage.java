package velverix.ui.api;

/**
 * An attribute storage can store key-values pairs
 * and can retrieve them.
 *
 */
public interface AttributeStorage {

    /**
     * Returns null when nothing is stored under the name.
     */
    public Object getAttribute(String name);

    public void setAttribute(String name, Object value);

    public void removeAttribute(String name);
    
}
