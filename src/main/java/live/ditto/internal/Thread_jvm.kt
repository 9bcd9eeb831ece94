package live.ditto.internal

// the JVM main thread has id 1
internal fun isMainThread(): Boolean = Thread.currentThread().id == 1L

/**
 * Starts a new thread that runs [block].
 */
internal fun thread(block: () -> Unit) = Thread(block).start()
