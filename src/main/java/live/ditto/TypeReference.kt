package live.ditto

import kotlin.reflect.KClass

/**
 * A class for enforcing type safety at runtime in the SDK
 *
 * Use the Kotlin Reflection API to access type information at Runtime.
 */
internal class TypeReference<T : Any>(private val klass: KClass<T>) {
    companion object {
        /**
         * Reified T lets callers write TypeReference<T>() without passing T::class.
         */
        inline operator fun <reified T : Any> invoke(): TypeReference<T> = TypeReference(T::class)
    }

    /**
     * Use Kotlin's `isInstance` method to validate the type of the provided value
     */
    fun typeMatches(value: Any): Boolean = klass.isInstance(value)
}
