// Stand-in: the JVM replacement for Kotlin/Native's kotlinx.cinterop variables, structs and values.
// Variables are plain objects created with their no-argument constructor, zero-initialised.
package kotlinx.cinterop

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/** A value in memory: a primitive variable, a pointer variable or a struct. */
abstract class CVariable : CPointed() {
    /** The size and alignment of a variable type, kept by its companion object. */
    open class Type(val size: Long, val align: Int)
}

/** A primitive variable. */
abstract class CPrimitiveVar : CVariable()

/** A C struct; its fields are the subclass's properties. */
abstract class CStructVar : CVariable()

typealias ByteVar = ByteVarOf<Byte>
typealias UByteVar = UByteVarOf<UByte>

/** A byte variable; inside byte memory it reads and writes that memory. */
@Suppress("UNCHECKED_CAST", "FINAL_UPPER_BOUND")
class ByteVarOf<T : Byte> : CPrimitiveVar() {
    private var own: Byte = 0
    var value: T
        get() = ((cinteropMemory as? ByteMemory)?.bytes?.get(cinteropIndex) ?: own) as T
        set(v) {
            (cinteropMemory as? ByteMemory)?.let { it.bytes[cinteropIndex] = v } ?: run { own = v }
        }

    companion object : Type(1, 1)
}

/** An unsigned byte variable; inside byte memory it reads and writes that memory. */
@Suppress("UNCHECKED_CAST", "FINAL_UPPER_BOUND")
class UByteVarOf<T : UByte> : CPrimitiveVar() {
    private var own: Byte = 0
    var value: T
        get() = ((cinteropMemory as? ByteMemory)?.bytes?.get(cinteropIndex) ?: own).toUByte() as T
        set(v) {
            (cinteropMemory as? ByteMemory)?.let { it.bytes[cinteropIndex] = v.toByte() } ?: run { own = v.toByte() }
        }

    companion object : Type(1, 1)
}

/** An unsigned 64-bit variable. */
@Suppress("UNCHECKED_CAST", "FINAL_UPPER_BOUND")
class ULongVarOf<T : ULong> : CPrimitiveVar() {
    var value: T = 0uL as T

    companion object : Type(8, 8)
}

/** A variable holding a pointer. */
class CPointerVarOf<T : CPointer<*>> : CVariable() {
    var value: T? = null

    companion object : Type(8, 8)
}

/** The pointer held by the variable. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
var <P : CPointer<*>> CPointerVarOf<P>.value: P?
    get() = this.value
    set(v) {
        this.value = v
    }

/** The size and alignment of [T], from its companion object. */
inline fun <reified T : CVariable> typeOf(): CVariable.Type = typeOfClass(T::class.java)

@PublishedApi
internal fun typeOfClass(type: Class<*>): CVariable.Type =
    runCatching { type.getField("Companion").get(null) as CVariable.Type }
        .getOrElse { throw IllegalArgumentException("$type declares no size.") }

internal fun sizeOf(type: Class<*>): Long = runCatching { typeOfClass(type).size }.getOrDefault(8)

/** A struct value, kept apart from the memory it came from. */
abstract class CValues<T : CVariable> {
    /** Places a copy of the value in [scope] and returns its address. */
    abstract fun getPointer(scope: NativePlacement): CPointer<T>
}

/** A struct (or variable) passed by value; structs nested in it are copied with it. */
class CValue<T : CVariable> @PublishedApi internal constructor(@PublishedApi internal val content: T) : CValues<T>() {
    override fun getPointer(scope: NativePlacement): CPointer<T> = scope.placeVariable(content.copyVariable())
}

/** A copy of this variable's current contents. */
fun <T : CVariable> T.readValue(): CValue<T> = CValue(copyVariable())

/** Runs [block] on a copy of the value. */
inline fun <T : CVariable, R> CValue<T>.useContents(block: T.() -> R): R = content.copyVariable().block()

/** Places a copy of the value in [scope]. */
fun <T : CVariable> CValue<T>.placeTo(scope: NativePlacement): CPointer<T> = getPointer(scope)

/** A new struct value, zero-initialised and then set up by [initialize]. */
inline fun <reified T : CStructVar> cValue(initialize: T.() -> Unit): CValue<T> =
    CValue(newVariable(T::class.java).apply(initialize))

/** The string as NUL-terminated UTF-8 bytes. */
val String.cstr: CValues<ByteVar>
    get() = object : CValues<ByteVar>() {
        override fun getPointer(scope: NativePlacement) = scope.allocArrayOf(encodeToByteArray() + 0)
    }

private val fields = ConcurrentHashMap<Class<*>, List<Field>>()

@PublishedApi
internal fun <T : CVariable> newVariable(type: Class<T>): T =
    type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

@PublishedApi
@Suppress("UNCHECKED_CAST")
internal fun <T : CVariable> T.copyVariable(): T {
    val copy = newVariable(javaClass)
    when (this) {
        is ByteVarOf<*> -> (copy as ByteVarOf<Byte>).value = value
        is UByteVarOf<*> -> (copy as UByteVarOf<UByte>).value = value
        else -> fields.getOrPut(javaClass) {
            generateSequence<Class<*>>(javaClass) { it.superclass }.takeWhile { it != CPointed::class.java }
                .flatMap { it.declaredFields.asSequence() }.filter { !Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }.toList()
        }.forEach { f -> f.set(copy, f.get(this).let { if (it is CVariable) it.copyVariable() else it }) }
    }
    return copy
}
