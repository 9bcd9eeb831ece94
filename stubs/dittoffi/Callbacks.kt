// Stand-in for the native core's callback registrations: a callback the core keeps holds a count on its context.
package dittoffi

import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.invoke
import java.util.concurrent.atomic.AtomicBoolean

/** The retain or release function of a callback's context. */
typealias ContextFunction = CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>

/**
 * A [callback] the core keeps with its [context]: the context is retained when it is kept and
 * released exactly once by [drop].
 */
internal class KeptCallback<F : Function<*>> private constructor(
    val context: CPointer<out CPointed>?,
    private val release: ContextFunction?,
    val callback: CPointer<CFunction<F>>,
) {
    private val dropped = AtomicBoolean(false)

    /** Whether [drop] has run: a dropped callback is not called any more. */
    val isDropped: Boolean
        get() = dropped.get()

    /** Releases the context, once. */
    fun drop() {
        if (dropped.compareAndSet(false, true)) context?.let { release?.invoke(it) }
    }

    companion object {
        /** Keeps [callback], retaining [context]; null when there is no callback. */
        fun <F : Function<*>> keep(
            context: CPointer<out CPointed>?,
            retain: ContextFunction?,
            release: ContextFunction?,
            callback: CPointer<CFunction<F>>?,
        ): KeptCallback<F>? = callback?.let {
            context?.let { retain?.invoke(it) }
            KeptCallback(context, release, it)
        }
    }
}
