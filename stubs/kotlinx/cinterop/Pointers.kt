// Stand-in: the JVM replacement for Kotlin/Native's kotlinx.cinterop pointers. A pointer is a
// Kotlin object reference: an element of a block of allocated memory, with arithmetic on indexes.
package kotlinx.cinterop

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The numeric form of a pointer: the block's id in the high 32 bits, the byte offset below. */
typealias NativePtr = Long

/** Anything a [CPointer] can point at. */
abstract class CPointed {
    internal var cinteropMemory: NativeMemory? = null
    internal var cinteropIndex: Int = 0
}

/** A block of allocated elements, the unit of pointer arithmetic and of freeing. */
abstract class NativeMemory internal constructor(internal val elementSize: Long) {
    internal abstract val length: Int
    internal abstract fun element(index: Int): CPointed
    private var id = 0L

    @Volatile
    internal var freed = false

    internal operator fun get(index: Int): CPointed {
        check(!freed) { "Memory used after it was freed." }
        if (index !in 0 until length) throw IndexOutOfBoundsException("Index $index outside of $length elements.")
        return element(index)
    }

    internal open fun readBytes(index: Int, count: Int): ByteArray = ByteArray(count) { i ->
        when (val e = get(index + i)) {
            is ByteVarOf<*> -> e.value
            is UByteVarOf<*> -> e.value.toByte()
            else -> throw IllegalArgumentException("Not a byte: $e")
        }
    }

    internal fun free() {
        freed = true
        if (id != 0L) registry.remove(id)
    }

    internal fun id(): Long = synchronized(this) {
        if (id == 0L) {
            id = nextId.getAndIncrement()
            registry[id] = WeakReference(this)
        }
        id
    }

    internal companion object {
        private val nextId = AtomicLong(1)
        private val registry = ConcurrentHashMap<Long, WeakReference<NativeMemory>>()

        fun byId(id: Long): NativeMemory? = registry[id]?.get()
    }
}

internal class ObjectMemory(private val elements: Array<out CPointed>, elementSize: Long) : NativeMemory(elementSize) {
    init {
        elements.forEachIndexed { i, e ->
            e.cinteropMemory = this
            e.cinteropIndex = i
        }
    }

    override val length get() = elements.size
    override fun element(index: Int): CPointed = elements[index]
}

/** Bytes kept in one array; its elements are views that read and write that array. */
internal class ByteMemory(internal val bytes: ByteArray, private val unsigned: Boolean) : NativeMemory(1) {
    override val length get() = bytes.size
    override fun element(index: Int): CPointed = (if (unsigned) UByteVarOf<UByte>() else ByteVarOf<Byte>()).also {
        it.cinteropMemory = this
        it.cinteropIndex = index
    }

    override fun readBytes(index: Int, count: Int): ByteArray {
        check(!freed) { "Memory used after it was freed." }
        return bytes.copyOfRange(index, index + count)
    }
}

/** A pointer to the element at [index] of [memory]. Kotlin `null` is the NULL pointer. */
class CPointer<T : CPointed> internal constructor(internal val memory: NativeMemory, internal val index: Int) {
    override fun equals(other: Any?) = other is CPointer<*> && other.memory === memory && other.index == index
    override fun hashCode() = System.identityHashCode(memory) * 31 + index
    override fun toString() = "CPointer(${System.identityHashCode(memory).toString(16)}+$index)"
}

/** The address of this object; an object not yet in any memory gets a block of its own. */
val <T : CPointed> T.ptr: CPointer<T>
    get() = synchronized(this) {
        CPointer(cinteropMemory ?: ObjectMemory(arrayOf<CPointed>(this), sizeOf(javaClass)), cinteropIndex)
    }

/** The same as [ptr]. */
val <T : CPointed> T.cPointer: CPointer<T>
    get() = ptr

/** The object this pointer points at. */
@Suppress("UNCHECKED_CAST")
val <T : CPointed> CPointer<T>.pointed: T
    get() = memory[index] as T

/** The pointer [index] elements further on. */
operator fun <T : CVariable> CPointer<T>?.plus(index: Int): CPointer<T>? =
    this?.let { CPointer(it.memory, it.index + index) }

/** The pointer [byteOffset] bytes further on, in whole elements. */
fun <T : CPointed> CPointer<T>.unsafePlus(byteOffset: Long): CPointer<T> =
    CPointer(memory, index + (byteOffset / memory.elementSize).toInt())

/** The numeric form of the pointer; 0 for NULL. */
val CPointer<*>?.rawValue: NativePtr
    get() = if (this == null) 0L else (memory.id() shl 32) + index * memory.elementSize

/** The pointer whose numeric form is [rawValue], or null when no live memory has it. */
fun <T : CPointed> interpretCPointer(rawValue: NativePtr): CPointer<T>? {
    val memory = NativeMemory.byId(rawValue ushr 32) ?: return null
    return CPointer(memory, ((rawValue and 0xFFFFFFFFL) / memory.elementSize).toInt())
}

/** Copies [count] bytes starting at this pointer. */
fun CPointer<*>.readBytes(count: Int): ByteArray = memory.readBytes(index, count)

/** Copies the NUL-terminated UTF-8 string starting at this pointer. */
fun CPointer<ByteVarOf<Byte>>.toKString(): String {
    val bytes = if (memory is ByteMemory) memory.bytes else memory.readBytes(0, memory.length)
    var end = index
    while (end < bytes.size && bytes[end] != 0.toByte()) end++
    check(!memory.freed) { "Memory used after it was freed." }
    return bytes.decodeToString(index, end)
}
