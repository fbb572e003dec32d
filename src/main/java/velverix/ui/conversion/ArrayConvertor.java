package velverix.ui.conversion;

import java.lang.reflect.Array;

/**
 * Converts an array of values element by element using the element convertor.
 * The result is an array of the element convertor's destination class,
 * a primitive array for a primitive class.
 *
 * @param <F> the type of the elements converted from
 * @param <T> the type of the elements converted to
 */
public class ArrayConvertor<F, T> implements Convertor<F[], Object> {

    /** Convertor of the array elements */
    private final Convertor<F, T> elementConvertor;

    /**
     * Creates a new instance of {@link ArrayConvertor}.
     * @param elementConvertor the convertor of the array elements
     */
    public ArrayConvertor(Convertor<F, T> elementConvertor) {
        this.elementConvertor = elementConvertor;
    }

    @Override
    public Object convert(F[] value) throws InconvertibleValueException {
        if (value == null)
            return null;
        // For a primitive destination class this builds a primitive array, and Array.set unboxes
        // each converted value. A null element then makes Array.set throw
        // IllegalArgumentException.
        Object ret = Array.newInstance(elementConvertor.getDestinationClass(), value.length);
        for (int i = 0; i < value.length; i++)
            Array.set(ret, i, elementConvertor.convert(value[i]));
        return ret;
    }

    @Override
    public Class<?> getDestinationClass() {
        // An empty array is created only to get its class, e.g. int[].class for int.
        return Array.newInstance(elementConvertor.getDestinationClass(), 0).getClass();
    }

    @Override
    public String toString() {
        return "Array of " + elementConvertor;
    }

}
