package billing.result

/**
 * Outcome of a billing or licence-server call: a value, or an error code ("C" local, "S" server).
 */
sealed class Result<out T>(open val data: T?) {
    class SuccessResult<out T>(override val data: T) : Result<T>(data) {
        val value: T get() = data
    }

    class ErrorResult(val code: String) : Result<Nothing>(null) {
        val exception: String get() = code
    }
}
