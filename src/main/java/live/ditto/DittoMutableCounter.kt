package live.ditto

class DittoMutableCounter @Throws(DittoError::class) internal constructor(
    private val mutableDocumentPath: DittoMutableDocumentPath, value: Double
) : DittoCounter(value) {

    /**
     * Increment the counter by [amount].
     * @param[amount] Increment amount.
     */
    fun increment(amount: Double) {
        // The document path is updated first, so the cached value changes only if that call
        // returns normally.
        mutableDocumentPath.increment(amount)
        this.value += amount
    }
}
