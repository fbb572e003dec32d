package velverix.ui.api;

/**
 * Defines ways to provide values for implicit and/or explicit
 * items e.g. message values.
 */
public interface Provider <T> {

    /**
     * The unique identifier of this provider.
     * @return the identifier
     */
    public String getId();

    /**
     * Returns the value of this provider
     * @param context the context
     * @return the value of this provider
     * @throws ProviderException if anything bad occured during obtaining the value
     */
    public T getValue(Context context) throws ProviderException;
    
    /**
     * Returns the class of the provided value.
     * @return the class of the provided value
     */
    public Class<? extends T> getValueClass();

}
