package live.ditto.internal

// the JVM main thread has id 1
internal actual fun isMainThread(): Boolean = Thread.currentThread().id == 1L
