package live.ditto

import java.math.BigInteger
import kotlin.reflect.KClass

/**
 * Converts a Number to a ULong.
 *
 * This function assumes that only positive Numbers will be passed in. A negative
 * number is reinterpreted as its two's complement unsigned value.
 */
internal fun KClass<ULong>.fromNumber(value: Any?): ULong? {
    // BigInteger.toLong keeps only the low 64 bits, so 2^64 + 5 becomes 5. Int -1 becomes
    // 18446744073709551615.
    return when (value) {
        is BigInteger -> value.toLong().toULong()
        is Long -> value.toULong()
        is Int -> value.toULong()
        else -> null
    }
}
