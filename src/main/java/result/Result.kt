package result

import app.share.result.AppError

/**
 * The outcome of a lyrics request: [Success] with the response [Success.data], or [Failure] with
 * the [AppError].
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()

    data class Failure(val error: AppError) : Result<Nothing>()
}
