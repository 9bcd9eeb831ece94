package live.ditto.internal.ffi

import dittoffi.StableRef
import dittoffi.asStableRef
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.staticCFunction

/**
 * Pairs a Kotlin lambda with the static C entry point [cFunction] the core calls. The core gets a
 * StableRef pointer to this bridge as the context, and [bridge] routes each call back to the lambda.
 */
internal class RustBridge<K> private constructor(
    private val cFunction: K,
    private val function: Function<Unit>,
) : ArcStableReference.Owner {
    override val arcStableReference = ArcStableReference(this)

    /** Arguments for a core call that retains and releases the context itself. */
    inner class ArcContext(val context: CPointer<out CPointed>) {
        val retainFunction = arcStableReferenceOwnerRetain_cptr
        val releaseFunction = arcStableReferenceOwnerRelease_cptr
        val kotlinFunction: K get() = cFunction
    }

    /** Arguments for a core call that owns the context and frees it once through [freeFunction]. */
    inner class CallContext(val context: CPointer<out CPointed>) {
        val kotlinFunction: K get() = cFunction
        val freeFunction = disposeStableRef_cptr
    }

    /** Runs [block] while this bridge holds one count; the core retains what it keeps. */
    fun <R> performRustCallWithArc(block: ArcContext.(ArcContext) -> R): R =
        arcStableReference.use { ArcContext(it.asCPointer()).let { ctx -> ctx.block(ctx) } }

    /** Runs [block] with a new context that the core owns from then on. */
    fun <R> performRustCall(block: CallContext.(CallContext) -> R): R =
        CallContext(StableRef.create(this).asCPointer()).let { ctx -> ctx.block(ctx) }

    companion object {
        /** A bridge whose C entry point takes one payload parameter after the context. */
        operator fun <C : CPointer<out CPointed>?, P1> invoke(
            cFunction: CPointer<CFunction<(C, P1) -> Unit>>,
            kotlinFunction: (P1) -> Unit,
        ) = RustBridge(cFunction, kotlinFunction)

        /** A bridge whose C entry point takes two payload parameters after the context. */
        operator fun <C : CPointer<out CPointed>?, P1, P2> invoke(
            cFunction: CPointer<CFunction<(C, P1, P2) -> Unit>>,
            kotlinFunction: (P1, P2) -> Unit,
        ) = RustBridge(cFunction, kotlinFunction)

        /** Calls the lambda of the bridge that [receiver] points at; null throws NullPointerException. */
        @Suppress("UNCHECKED_CAST")
        fun <P1> bridge(receiver: CPointer<out CPointed>?, p1: P1) =
            (receiver!!.asStableRef<RustBridge<*>>().get().function as (P1) -> Unit)(p1)

        /** Two-parameter form of [bridge]. */
        @Suppress("UNCHECKED_CAST")
        fun <P1, P2> bridge(receiver: CPointer<out CPointed>?, p1: P1, p2: P2) =
            (receiver!!.asStableRef<RustBridge<*>>().get().function as (P1, P2) -> Unit)(p1, p2)
    }
}

private val disposeStableRef_cptr = staticCFunction(::native_disposeStableRef)

private fun native_disposeStableRef(pointer: CPointer<out CPointed>) = pointer.asStableRef<Any?>().dispose()
