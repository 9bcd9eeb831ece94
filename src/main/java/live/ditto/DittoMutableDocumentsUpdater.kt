package live.ditto

/**
 * Has a single abstract method, so a Kotlin lambda can serve as an updater.
 */
fun interface DittoMutableDocumentsUpdater {
    /**
     * Updates the collection of documents in the scope of this call's iteration.
     */
    fun update(docs: List<DittoMutableDocument>)
}
