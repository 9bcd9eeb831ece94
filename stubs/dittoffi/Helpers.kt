// Stand-in for the native core binding's helpers: arenas, slices, vectors, stable references and boxed callbacks.
@file:OptIn(ExperimentalUnsignedTypes::class)

package dittoffi

import dittoffi.jvm.dittoffi_authentication_status
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CStructVar
import kotlinx.cinterop.CValue
import kotlinx.cinterop.CVariable
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.allocArray
import kotlinx.cinterop.allocArrayOf
import kotlinx.cinterop.cstr
import kotlinx.cinterop.nativeHeap
import kotlinx.cinterop.plus
import kotlinx.cinterop.pointed
import kotlinx.cinterop.ptr
import kotlinx.cinterop.readBytes
import kotlinx.cinterop.readValue
import kotlinx.cinterop.useContents
import java.util.concurrent.ConcurrentHashMap

typealias CPointerVarOf<T> = kotlinx.cinterop.CPointerVarOf<T>

/** Runs [block] in a new [MemScope] that is freed when the block ends. */
inline fun <R> memScoped(block: MemScope.() -> R): R {
    val scope = MemScope()
    try {
        return scope.block()
    } finally {
        scope.clearImpl()
    }
}

/** An arena with the slice builders the core calls take. */
class MemScope : kotlinx.cinterop.MemScope() {
    override val memScope: MemScope
        get() = this

    /** A slice holding a copy of [bytes]. */
    fun toUnsignedDynamicArrayAllocCValue(bytes: ByteArray): CValue<DynamicArray<UByteVar>> = bytes.toUnsignedDynamicArrayAllocCValue()

    /** A slice holding a copy of these bytes. */
    @JvmName("toUnsignedDynamicArrayAllocCValueOf")
    fun ByteArray.toUnsignedDynamicArrayAllocCValue(): CValue<DynamicArray<UByteVar>> = asUByteArray().toDynamicArrayAllocCValue()

    /** A slice holding a copy of these bytes. */
    fun UByteArray.toDynamicArrayAllocCValue(): CValue<DynamicArray<UByteVar>> = DynamicArray(allocArrayOf(this), size).readValue()

    /** A slice of these pointers. */
    fun <T : CPointed> List<CPointer<T>>.toDynamicArrayAllocCValue(): CValue<DynamicArray<CPointerVarOf<CPointer<T>>>> =
        DynamicArray(allocArrayOf(map { p -> CPointerVarOf<CPointer<T>>().also { it.value = p } }), size).readValue()

    /** A slice of C strings holding [strings]. */
    fun toDynamicArrayOfStringsAllocCValue(strings: List<String>): CValue<DynamicArray<CPointerVarOf<CPointer<ByteVar>>>> =
        strings.map { it.cstr.ptr }.toDynamicArrayAllocCValue()

    /** A slice of [count] zeroed elements, each set up by [init]. */
    inline fun <reified T : CVariable> DynamicArray.Companion.alloc(count: Int, init: DynamicArrayElement<T>.() -> Unit): DynamicArray<T> {
        val array = allocArray<T>(count)
        repeat(count) { DynamicArrayElement((array + it)!!.pointed, it).init() }
        return DynamicArray(array, count)
    }
}

/** The element at [index] of a slice being set up. */
class DynamicArrayElement<T>(val element: T, val index: Int)

/** A sequence of [size] elements starting at [array]. */
interface CIterable<T : CPointed> {
    val array: CPointer<T>
    val size: Int
}

private val noElementsArray = nativeHeap.allocArrayOf(emptyList<CVariable>())

@Suppress("UNCHECKED_CAST")
private fun <T : CVariable> noElements() = noElementsArray as CPointer<T>

/** A slice struct: [size] elements at [array]; zeroed, it is empty. */
class DynamicArray<T : CVariable>(override var array: CPointer<T> = noElements(), override var size: Int = 0) :
    CStructVar(), CIterable<T> {
    /** A copy of the bytes. */
    fun toByteArray(): ByteArray = array.readBytes(size)

    /** A copy of the bytes. */
    fun toUByteArray(): UByteArray = toByteArray().asUByteArray()

    companion object : Type(16, 8)
}

/** A vector struct: [size] elements at [array], [capacity] allocated. */
class Vector<T : CVariable>(override var array: CPointer<T> = noElements(), override var size: Int = 0, var capacity: Int = 0) :
    CStructVar(), CIterable<T>

/** A copy of the slice's bytes. */
fun CValue<DynamicArray<UByteVar>>.toByteArray(): ByteArray = useContents { toByteArray() }

/** The decoded bytes, or null (freeing the error) when decoding failed. */
fun CValue<dittoffi_result_slice_boxed_uint8>.toUByteArrayOrNull(): UByteArray? = useContents {
    error?.let { dittoffi_error_free(it) }
    if (error == null) success.toUByteArray() else null
}

/** The non-null pointers of the vector, in order. */
fun <T : CPointed> Vector<CPointerVarOf<CPointer<T>>>.mapToPointers(): List<CPointer<T>> =
    (0 until size).mapNotNull { (array + it)!!.pointed.value }

/** Fails on a null pointer the core should not have returned. */
fun TODONullptr(): Nothing = throw IllegalStateException("The core returned an unexpected null pointer.")

/** A handle that keeps an object reachable until [dispose]; [asCPointer] identifies the handle. */
class StableRef<T> private constructor(private val obj: T) : CPointed() {
    @Volatile
    private var disposed = false

    /** The object. */
    fun get(): T = if (disposed) throw IllegalStateException("StableRef used after dispose.") else obj

    /** Releases the object; the pointer becomes invalid. */
    fun dispose() {
        disposed = true
        pinned.remove(this)
    }

    /** The pointer to this handle. */
    fun asCPointer(): CPointer<out CPointed> = ptr

    companion object {
        private val pinned = ConcurrentHashMap.newKeySet<StableRef<*>>()

        /** A new handle to [obj]. */
        fun <T> create(obj: T): StableRef<T> = StableRef(obj).also { pinned += it }
    }
}

/** The handle [ptr] points at. */
fun StableRef(ptr: CPointer<out CPointed>): StableRef<Any?> = ptr.asStableRef()

/** The handle this pointer points at. */
@Suppress("UNCHECKED_CAST")
fun <T> CPointer<out CPointed>.asStableRef(): StableRef<T> = pointed as StableRef<T>

/** A boxed callback taking an authentication status; the core calls [free] once when it drops it. */
class BoxDynFnMut1_void_dittoffi_authentication_status_ptr : CStructVar() {
    var env_ptr: CPointer<out CPointed>? = null
    var call: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_authentication_status>) -> Unit>>? = null
    var free: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>? = null

    companion object {
        /** A box of [fn] and [free] with [ctx] as their context. */
        fun cValue(
            ctx: CPointer<out CPointed>?,
            fn: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_authentication_status>) -> Unit>>?,
            free: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
        ) = kotlinx.cinterop.cValue<BoxDynFnMut1_void_dittoffi_authentication_status_ptr> {
            env_ptr = ctx
            call = fn
            this.free = free
        }
    }
}

/** A boxed callback taking a `dittoffi_result_uint64`; the core calls [free] once when it drops it. */
class BoxDynFnMut1_void_dittoffi_result_uint64 : CStructVar() {
    var env_ptr: CPointer<out CPointed>? = null
    var call: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>>? = null
    var free: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>? = null

    companion object {
        /** A box of [fn] and [free] with [ctx] as their context. */
        fun cValue(
            ctx: CPointer<out CPointed>?,
            fn: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>>?,
            free: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
        ) = kotlinx.cinterop.cValue<BoxDynFnMut1_void_dittoffi_result_uint64> {
            env_ptr = ctx
            call = fn
            this.free = free
        }
    }
}
