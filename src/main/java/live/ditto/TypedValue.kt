/*
 * Narrows an untyped value to the reified type T, returning a default or null when it is null or
 * another type.
 */
package live.ditto

internal inline fun <reified T : Any> typedValue(value: Any?, default: T): T {
    return when {
        value == null -> default
        // The unchecked cast is safe at this point because isInstance has already confirmed the
        // runtime class.
        TypeReference<T>().typeMatches(value) -> (value as T)
        else -> default
    }
}

internal inline fun <reified T : Any> typedValueOrNull(value: Any?): T? {
    return when {
        value == null -> null
        TypeReference<T>().typeMatches(value) -> (value as T)
        else -> null
    }
}
