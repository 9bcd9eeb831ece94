/*
 * JVM helpers for converting between unsigned 64-bit values, strings and BigInteger, hidden from
 * Java callers by JvmSynthetic.
 */
@file:JvmName("BigInteger_commonJvmKt")

package live.ditto

import java.math.BigInteger

@get:JvmSynthetic
public val BigIntegerZero: BigInteger = BigInteger.ZERO

@JvmSynthetic
public fun ULong.toBigInteger(): BigInteger {
    val longData = this.toLong()

    // ULong values of 2^63 and above turn negative as Long. For example, 2^64−1 becomes −1: upper
    // is 0xFFFFFFFF, lower is −1 masked to 0xFFFFFFFF, and (upper shl 32) + lower gives 2^64−1
    // again.
    return if (longData >= 0) {
        BigInteger.valueOf(longData)
    } else {
        // Build the value from its unsigned upper and lower 32-bit halves
        val upper = longData.ushr(32)
        val lower = longData.toInt()

        BigInteger.valueOf(upper).shiftLeft(32).add(BigInteger.valueOf(lower.toLong() and 0xffffffff))
    }
}

@JvmSynthetic
public fun BigInteger.toULong(): ULong {
    // Keeps only the low 64 bits, so values outside the ULong range wrap around.
    return this.toLong().toULong();
}

@JvmSynthetic
public fun String.toBigInteger(): BigInteger {
    return BigInteger(this)
}

@get:JvmSynthetic
public val BigInteger.bitLength: Int
    get() = bitLength()

@JvmSynthetic
public fun BigInteger.toLong(): Long {
    return this.toLong()
}
