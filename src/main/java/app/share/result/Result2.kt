package app.share.result

/**
 * The outcome of a repository or API call: a [Success] carrying the value, or a [Failure]
 * carrying the [AppError]. Calls return it instead of throwing.
 */
sealed class Result2<out T> {
    data class Success<out T>(val value: T) : Result2<T>()

    data class Failure(val error: AppError) : Result2<Nothing>()
}
