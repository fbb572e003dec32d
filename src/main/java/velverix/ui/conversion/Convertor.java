package velverix.ui.conversion;

/**
 * Converts values of one type to another type.
 *
 * @param <F> the type of the values converted from
 * @param <T> the type of the values converted to
 */
public interface Convertor<F, T> {

    /**
     * Converts the value.
     * @param value the value to convert
     * @return the converted value
     * @throws InconvertibleValueException if the value cannot be converted
     */
    public T convert(F value) throws InconvertibleValueException;

    /**
     * Returns the class of the converted values.
     * @return the class of the converted values
     */
    public Class<? extends T> getDestinationClass();

}
