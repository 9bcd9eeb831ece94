// Stand-in for the native core's live-query registry: legacy live queries and change observers share its ids, start, signal and stop.
package dittoffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.CPointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Whether two documents (or lists of them) hold the same values. */
internal fun sameDocument(a: Any?, b: Any?) = encodeCbor(a).contentEquals(encodeCbor(b))

/**
 * A live query on [collection] with its [kept] callback: [run] computes its result, [deliver] calls the callback.
 * Its events are worked out and delivered on the instance's event thread only.
 */
internal abstract class LiveQuery<F : Function<*>>(
    val collection: String,
    private val availability: LiveQueryAvailability,
    val kept: KeptCallback<F>,
) {
    @Volatile
    var started = false
    private var last: List<Document>? = null
    private var waiting = false

    /** The current result, from the committed store. */
    abstract fun run(store: Store): List<Document>

    /** Calls the callback with [new] and the change from [old] (null for the initial event). */
    abstract fun deliver(old: List<Document>?, new: List<Document>)

    /** Delivers the change since the last event, if any, unless an event waits for its signal ([signalled] ends that). */
    fun refresh(store: Store, signalled: Boolean = false) {
        if (signalled) waiting = false
        if (!started || waiting) return
        val old = last
        val new = run(store)
        if (old != null && sameDocument(old, new)) return
        last = new
        waiting = availability == LiveQueryAvailability.WhenSignalled
        runCatching { deliver(old, new) }
    }
}

/** The live queries of one instance by id; after each commit the started ones on a touched collection refresh. */
internal class LiveQueries(private val instance: Instance, private val store: Store) {
    private val ids = AtomicLong()
    private val queries = ConcurrentHashMap<Long, LiveQuery<*>>()

    init {
        store.onCommit { touched ->
            queries.values.filter { it.started && it.collection in touched }.forEach { instance.events.execute { it.refresh(store) } }
        }
        instance.onShutdown { queries.keys.forEach(::stop) }
    }

    /** A new id for [query]; it has no events before [start]. */
    fun register(query: LiveQuery<*>): Long = ids.incrementAndGet().also { queries[it] = query }

    /** Starts the query: its initial event goes out; false when there is none with [id]. */
    fun start(id: Long): Boolean {
        val query = queries[id] ?: return false
        query.started = true
        instance.events.execute { query.refresh(store) }
        return true
    }

    fun signal(id: Long) {
        queries[id]?.let { instance.events.execute { it.refresh(store, signalled = true) } }
    }

    /** Ends the query's events; its callback is dropped once, after any event being delivered. */
    fun stop(id: Long) {
        queries.remove(id)?.let {
            it.started = false
            instance.events.execute { it.kept.drop() }
        }
    }
}

internal val CPointer<CDitto>.liveQueries: LiveQueries
    get() = store.let { store -> instance.part { LiveQueries(instance, store) } }
