/*
 * Wraps access to a native CDitto handle that may be null. Implementers supply with, and the
 * default methods build on it to run a block only for a non-null handle or to fail with a fatal
 * error.
 */
package live.ditto.internal.ffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.CPointer
import live.ditto.DittoError
import live.ditto.internal.getMethodName

internal interface DittoHandle {
    fun <R> with(ffiUsage: (CPointer<CDitto>?) -> R): R

    /**
     * When the handle is null, the block does not run and the result is null.
     */
    fun ifNonNull(ffiUsage: (CPointer<CDitto>) -> Unit): Unit? = with { handle ->
        handle?.let {
            ffiUsage(it)
        }
    }

    /**
     * methodName defaults to getMethodName(), so the error names the calling method.
     */
    fun <R> withUnwrapped(
        methodName: String = getMethodName(),
        ffiUsage: (CPointer<CDitto>) -> R
    ): R = with { handle ->
        handle
            ?: throw DittoError.FatalError(
                "dittoHandleWrapper.handle was NULL in $methodName.\n" +
                    "Are you trying to access a closed Ditto instance?"
            )
        ffiUsage(handle)
    }
}
