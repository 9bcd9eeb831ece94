package live.ditto.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// JVM actual: resolves to the member Dispatchers.IO
internal val Dispatchers.IO: CoroutineDispatcher
    get() = IO
