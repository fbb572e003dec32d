package velverix.ui.config;

import velverix.ui.conversion.Convertor;

/**
 * Provides the {@link Convertor}s that turn XML config attribute values
 * into the arguments of the config constructors and methods.
 */
public interface XmlConfigConvertorProvider {

    /**
     * Returns the convertor for an attribute of the specified parameter type.
     * @param clazz the parameter type
     * @return the convertor for an attribute of the specified parameter type
     * @throws NoSuchMethodException if there is no conversion to the type
     */
    public Convertor<String, ?> getConvertor(Class<?> clazz) throws NoSuchMethodException;

    /**
     * Returns the convertor for an id reference attribute of the specified parameter type.
     * @param clazz the parameter type
     * @return the convertor for an id reference attribute of the specified parameter type
     * @throws NoSuchMethodException if there is no conversion to the type
     */
    public Convertor<String, ?> getIdRefConvertor(Class<?> clazz) throws NoSuchMethodException;

}
