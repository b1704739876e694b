package content.convert

/**
 * Open so WrappedConversionException can extend it. cause defaults to null.
 */
public open class ConversionException(message: String, cause: Throwable? = null) : Exception(message, cause)
