/*
 * Runs a supplied function once on a background thread as soon as the object is constructed. The
 * scope's context pairs the default dispatcher with a private Job, so cancelling that Job stops
 * the launched coroutine.
 */
package live.ditto

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Runs [jobToBeDone] once on the default dispatcher as soon as it is created.
 */
class DoInBackground(
    val jobToBeDone: () -> Unit,
) : CoroutineScope {
    private var dispatcher: CoroutineDispatcher = Dispatchers.Default
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = dispatcher + job

    init {
        launch { doInBackground() }
    }

    internal fun cancel() {
        // Cancellation is cooperative, so a non-suspending jobToBeDone that has already started
        // keeps running.
        job.cancel()
    }

    private suspend fun doInBackground() = withContext(dispatcher) { jobToBeDone() }
}
