// Stand-in: the JVM replacement for Kotlin/Native's kotlinx.cinterop arenas, allocation, function
// pointers and markers. Freed memory refuses further use.
package kotlinx.cinterop

import kotlin.reflect.KType

/** Where memory is allocated; it owns what it keeps until it frees it. */
interface NativePlacement {
    /** Takes [memory] into this placement's care. */
    fun <M : NativeMemory> keep(memory: M): M
}

/** An arena: everything allocated in it is freed by [clearImpl]. */
open class MemScope : NativePlacement {
    private val allocated = ArrayList<NativeMemory>()

    /** This scope. */
    open val memScope: MemScope
        get() = this

    override fun <M : NativeMemory> keep(memory: M): M = memory.also { synchronized(allocated) { allocated += it } }

    /** Places the value in this scope. */
    val <T : CVariable> CValues<T>.ptr: CPointer<T>
        get() = getPointer(this@MemScope)

    /** Frees everything allocated in this scope. */
    fun clearImpl() = synchronized(allocated) {
        allocated.forEach { it.free() }
        allocated.clear()
    }
}

/** Runs [block] in a new arena that is freed when the block ends. */
inline fun <R> memScoped(block: MemScope.() -> R): R {
    val scope = MemScope()
    try {
        return scope.block()
    } finally {
        scope.clearImpl()
    }
}

/** Memory that lives until it is freed explicitly. */
object nativeHeap : NativePlacement {
    override fun <M : NativeMemory> keep(memory: M): M = memory

    /** Frees the memory [pointer] points into. */
    fun free(pointer: CPointer<*>) = pointer.memory.free()
}

/** A new zero-initialised variable of type [T]. */
inline fun <reified T : CVariable> NativePlacement.alloc(): T = allocVariable(T::class.java)

/** A new array of [length] zero-initialised variables of type [T]. */
inline fun <reified T : CVariable> NativePlacement.allocArray(length: Int): CPointer<T> =
    allocArrayOf(List(length) { newVariable(T::class.java) })

@PublishedApi
internal fun <T : CVariable> NativePlacement.allocVariable(type: Class<T>): T =
    newVariable(type).also { placeVariable(it) }

internal fun <T : CVariable> NativePlacement.placeVariable(variable: T): CPointer<T> =
    CPointer(keep(ObjectMemory(arrayOf<CPointed>(variable), sizeOf(variable.javaClass))), 0)

/** An array holding [elements], which must not be in any memory yet. */
fun <T : CVariable> NativePlacement.allocArrayOf(elements: List<T>): CPointer<T> =
    CPointer(keep(ObjectMemory(elements.toTypedArray<CPointed>(), elements.firstOrNull()?.let { sizeOf(it.javaClass) } ?: 8)), 0)

/** An array holding a copy of [elements]. */
fun NativePlacement.allocArrayOf(elements: ByteArray): CPointer<ByteVar> = CPointer(keep(ByteMemory(elements.copyOf(), false)), 0)

/** An array holding a copy of [elements]. */
fun NativePlacement.allocArrayOf(elements: UByteArray): CPointer<UByteVar> =
    CPointer(keep(ByteMemory(elements.toByteArray(), true)), 0)

/** A C function: a pointer to it can be passed to the core, which calls it with [invoke]. */
class CFunction<T : Function<*>> internal constructor(internal val function: Function<*>) : CPointed()

/** A C function pointer that runs [function]. */
fun <P1, R> staticCFunction(function: (P1) -> R): CPointer<CFunction<(P1) -> R>> = CFunction<(P1) -> R>(function).ptr

/** A C function pointer that runs [function]. */
fun <P1, P2, R> staticCFunction(function: (P1, P2) -> R): CPointer<CFunction<(P1, P2) -> R>> =
    CFunction<(P1, P2) -> R>(function).ptr

/** A C function pointer that runs [function]. */
fun <P1, P2, P3, R> staticCFunction(function: (P1, P2, P3) -> R): CPointer<CFunction<(P1, P2, P3) -> R>> =
    CFunction<(P1, P2, P3) -> R>(function).ptr

/** A C function pointer that runs [function], which takes [argTypes] and returns [type]. */
fun staticCFunctionImpl(function: Function<*>, type: KType, argTypes: Array<KType>): Any? {
    require(function !is kotlin.jvm.internal.FunctionBase<*> || function.arity == argTypes.size) {
        "$function does not take ${argTypes.size} arguments returning $type."
    }
    return CFunction<Function<*>>(function).ptr
}

/** Calls the C function. */
@Suppress("UNCHECKED_CAST")
operator fun <P1, R> CPointer<CFunction<(P1) -> R>>.invoke(p1: P1): R = (pointed.function as (P1) -> R)(p1)

/** Calls the C function. */
@Suppress("UNCHECKED_CAST")
operator fun <P1, P2, R> CPointer<CFunction<(P1, P2) -> R>>.invoke(p1: P1, p2: P2): R =
    (pointed.function as (P1, P2) -> R)(p1, p2)

/** Calls the C function. */
@Suppress("UNCHECKED_CAST")
operator fun <P1, P2, P3, R> CPointer<CFunction<(P1, P2, P3) -> R>>.invoke(p1: P1, p2: P2, p3: P3): R =
    (pointed.function as (P1, P2, P3) -> R)(p1, p2, p3)

/** Marks foreign (native) API. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.TYPEALIAS,
    AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FIELD,
)
annotation class ExperimentalForeignApi

/** Marks numbers whose width differs between platforms. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.TYPEALIAS,
    AnnotationTarget.PROPERTY_GETTER,
)
annotation class UnsafeNumber

/** The number converted to [R] (Int or Long). */
inline fun <reified R : Any> Number.convert(): R = when (R::class) {
    Int::class -> toInt() as R
    Long::class -> toLong() as R
    else -> throw IllegalArgumentException("Cannot convert to ${R::class}.")
}
