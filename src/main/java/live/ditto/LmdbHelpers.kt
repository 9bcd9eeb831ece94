package live.ditto

/**
 * Runs a block returning an LMDB return code and throws a store error if it is non-zero,
 * invoking [elseFn] first if given.
 */
internal fun wrapLMDB(fn: () -> Int) = wrapLMDB(fn, null)

internal fun wrapLMDB(fn: () -> Int, elseFn: (() -> Unit)?) {
    // Zero means success. Any other code is logged and thrown as a StoreError. NotFound is logged
    // only at debug level, and every other code at error level.
    return fn().let {
        if (it != 0) {
            val lmdbErr = LMDBError(it)
            val err = DittoError.StoreError(DittoError.StoreErrorReason.BackendError(lmdbErr.localizedMessage))

            if (lmdbErr.returnCode == LMDBErrorCode.NotFound.returnCode) {
                DittoLog.d("DittoStoreBackend", "Document not found")
            } else {
                DittoLog.e(
                    tag = "DittoStoreBackend",
                    message = "Encountered an error from the store backend",
                    e = err,
                )
            }

            // elseFn runs before the throw, and only on failure.
            elseFn?.invoke()
            throw err
        }
    }
}

/**
 * Wraps a block returning an LMDB result to safely check for errors
 *
 * @param fn The block of code resulting in an LMDB error code, and possibly a result
 * @return the result of the action
 * @throws DittoError.StoreError if there is an lmdb error
 */
internal fun <T> wrapLMDBResult(fn: () -> Pair<Int, T>): T = wrapLMDBResult(fn, null)

internal fun <T> wrapLMDBResult(fn: () -> Pair<Int, T>, elseFn: (() -> Unit)?): T {
    // ret is assigned only on a zero code. Any other code throws inside wrapLMDB before the final
    // line is reached.
    var ret: T? = null
    wrapLMDB({
        fn().let {
            if (it.first == 0) {
                ret = it.second
            }
            it.first
        }
    }, elseFn = elseFn)
    return ret!!
}
