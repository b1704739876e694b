package content.convert

/**
 * cause must be passed explicitly, but it may be null.
 */
public class WrappedConversionException(message: String, cause: Throwable?) : ConversionException(message, cause)
