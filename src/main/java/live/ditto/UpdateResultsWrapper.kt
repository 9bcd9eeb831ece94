package live.ditto

/**
 * Utility class used internally as a mutable field for building up results.
 */
internal class UpdateResultsWrapper {
    /**
     * Results stay in the order add was called.
     */
    public var results: MutableList<DittoUpdateResult> = mutableListOf()

    fun add(result: DittoUpdateResult) {
        this.results.add(result)
    }
}
