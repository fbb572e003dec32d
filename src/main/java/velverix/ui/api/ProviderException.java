package velverix.ui.api;

/**
 * Exception thrown during getValue, see {@link velverix.ui.api.Provider#getValue(velverix.ui.api.Context)}.
 *
 * The exceptions should be <b>appended</b> during the build and throwing of an {@link ProviderException},
 * but not replaced.
 */
public class ProviderException extends Exception {

    /** Class id for serialization */
    private static final long serialVersionUID = -862609124681734657L;


    /** The provider that is throwing this exception */
    private final Provider<?> provider;

    
    /**
     * Creates a provider exception with the given message
     * @param provider the provider that is throwing this exception
     * @param msg the message of this exception
     */
    public ProviderException(Provider<?> provider, String msg) {
        super(msg);
        this.provider = provider;
    }

    /**
     * Creates a provider exception with the given cause
     * @param provider the provider that is throwing this exception
     * @param cause the cause of this exception
     */
    public ProviderException(Provider<?> provider, Throwable cause) {
        // The message is explicitly null, so appendToString falls back to the cause's message
        // instead of the cause's toString.
        super(null, cause);
        this.provider = provider;
    }


    /**
     * Returns the best identifier of the provider throwing this exception.
     * It first tries {@link Provider#getId() id} and resorts to using a simple class name otherwise.
     * @return the best identifier of the provider throwing this exception
     * @see #toString()
     */
    protected String getProviderIdentifier() {
        // Without a provider the identifier is empty and the text reads "Error providing '' value:
        // ".
        if (provider == null)
            return "";

        // Use provider's id if not null
        String id = provider.getId();
        if (id != null)
            return id;

        // Use simple class name if id is null
        StringBuilder str = new StringBuilder(provider.getClass().getSimpleName());
        // Everything from the last "Provider" onward is cut off, e.g. "ImageProviderX" becomes
        // "Image".
        int pos = str.lastIndexOf("Provider");
        if (pos != -1)
            str.delete(pos, str.length());

        // Append spaces before upper case chars and lower-case them
        for (int i = str.length() - 1; i >= 0; i--)
            if (Character.isUpperCase(str.charAt(i)))
                str.replace(i, i + 1, (i > 0 ? " " : "") + Character.toLowerCase(str.charAt(i)));
        return str.toString();
    }

    /**
     * Appends text representation of this exception to the given {@code stringBuilder}.
     * The text contains the provider identifier in '' and the localized message.
     * @param stringBuilder the string builder to append this exception to
     * @return the {@link StringBuilder#append(java.lang.String) appended} {@code stringBuilder}
     */
    protected StringBuilder appendToString(StringBuilder stringBuilder) {
        stringBuilder.append("Error providing '").append(getProviderIdentifier()).append("' value: ");

        // Append the localized message if available
        String message = getLocalizedMessage();
        // With neither a message nor a cause, only the prefix is appended.
        if (message == null) {
            // If no message is available, try to get the localized message from the cause
            if (getCause() != null) {
                message = getCause().getLocalizedMessage();
                if (message != null)
                    stringBuilder.append(message);
                else stringBuilder.append(getCause().getClass().getSimpleName());
            }
        } else {
            stringBuilder.append(message);
        }

        return stringBuilder;
    }

    @Override
    public String toString() {
        return appendToString(new StringBuilder()).toString();
    }


}
