package live.ditto

/**
 * The plain variant: unlike DittoLiveQueryWithNextSignalCallback, update gets no signalNext
 * argument.
 */
interface DittoLiveQueryCallback {
    /**
     * Handle result changed of a live query.
     *
     * @param docs The new result set
     * @param event Information about changes to result set
     */
    fun update(docs: List<DittoDocument>, event: DittoLiveQueryEvent)
}
