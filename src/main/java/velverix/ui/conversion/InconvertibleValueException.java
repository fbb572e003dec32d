package velverix.ui.conversion;

/**
 * Thrown when a value cannot be converted by a {@link Convertor}.
 */
public class InconvertibleValueException extends IllegalArgumentException {

    /** This is necessary for serialization. It is not used. */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of {@link InconvertibleValueException}.
     * @param message the detail message
     */
    public InconvertibleValueException(String message) {
        // Being an IllegalArgumentException, this is unchecked. Code catching
        // IllegalArgumentException also catches conversion failures.
        super(message);
    }

    /**
     * Creates a new instance of {@link InconvertibleValueException}.
     * @param message the detail message
     * @param cause the cause of the failed conversion
     */
    public InconvertibleValueException(String message, Throwable cause) {
        super(message, cause);
    }

}
