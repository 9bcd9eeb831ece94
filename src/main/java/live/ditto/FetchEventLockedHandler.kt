/*
 * Runs an attachment fetch event handler while holding a shared mutex, with the event as lock
 * owner. On Completed or Deleted events it then finalizes the event's fetcher if the store still
 * tracks it.
 */
package live.ditto

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FetchEventLockedHandler(
    private val eventLock: Mutex,
    private val event: DittoAttachmentFetchEvent,
    private val onFetchEvent: (DittoAttachmentFetchEvent) -> Unit,
    private val store: DittoStore,
) {
    @Suppress("EmptyFunctionBlock")
    suspend operator fun invoke() {
        // Mutex.withLock with an owner throws IllegalStateException if the mutex is already held
        // by that same owner.
        eventLock.withLock(
            event
        ) {
            onFetchEvent(event)

            when (
                val fetcher = when (event) {
                    is DittoAttachmentFetchEvent.Completed -> event.fetcher.get()
                    is DittoAttachmentFetchEvent.Deleted -> event.fetcher.get()
                    is DittoAttachmentFetchEvent.Progress -> null
                }
            ) {
                null -> {}
                else -> {
                    // Progress events and a null result from get() skip this branch. The contains
                    // check stops a fetcher the store no longer lists from being finalized again.
                    if (store.getAttachmentFetchers().contains(fetcher)) {
                        store.finalizeAttachmentFetcher(fetcher)
                    }
                }
            }
        }
    }
}
