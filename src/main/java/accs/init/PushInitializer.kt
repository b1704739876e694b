package accs.init

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Initializes ACCS on the worker dispatcher, then manufacturer push on the main dispatcher and
 * finally logging, checking SDK access before each step. Failures are passed to [onFailure];
 * cancellation is rethrown.
 */
fun initialize(
    scope: CoroutineScope,
    isSdkAccessAllowed: () -> Boolean,
    initializeAccs: () -> Unit,
    initializeManufacturerPush: () -> Unit,
    initializeLogging: () -> Unit,
    onFailure: (Exception) -> Unit,
    workerDispatcher: CoroutineDispatcher = Dispatchers.IO,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
): Job = scope.launch(workerDispatcher) {
    try {
        // When access is denied nothing runs and onFailure is not called.
        if (!isSdkAccessAllowed()) return@launch

        initializeAccs()

        withContext(mainDispatcher) {
            // Access is checked again because it may change while initializeAccs runs.
            if (isSdkAccessAllowed()) {
                initializeManufacturerPush()
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation ends the job instead of being reported through onFailure.
        // This catch must precede the Exception catch.
        throw error
    } catch (error: Exception) {
        onFailure(error)
        // A failure in the ACCS or manufacturer step skips logging.
        return@launch
    }

    // Runs back on the worker dispatcher.
    try {
        if (isSdkAccessAllowed()) {
            initializeLogging()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
    }
}
