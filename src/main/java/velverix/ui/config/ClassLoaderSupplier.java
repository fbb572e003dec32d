package velverix.ui.config;

/**
 * Indicates that an object had class loader bound.
 * 
 * 
 */
public interface ClassLoaderSupplier {

    /**
     * Returns the {@link ClassLoader} that the object is bound to.
     * 
     * @return the {@link ClassLoader} that the object is bound to.
     */
    public ClassLoader getClassLoader();
    
}
