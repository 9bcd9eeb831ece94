package live.ditto

/**
 * Represents the result of a write transaction.
 *
 * @param successVal  the value produced if the transaction was successful.
 *
 * @param error  the [DittoError] indicating a failure in the write transaction.
 */
class WriteTxnResult<T> {
    /**
     * The Result types
     */
    val successVal: T?
    val error: DittoError?

    constructor(successVal: T) {
        // error is always null here. Check error rather than successVal, because T may itself be
        // nullable.
        this.successVal = successVal
        this.error = null
    }

    constructor(error: DittoError) {
        this.successVal = null
        this.error = error
    }
}
