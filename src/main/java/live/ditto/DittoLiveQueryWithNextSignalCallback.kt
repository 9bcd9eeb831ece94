package live.ditto

/**
 * Unlike DittoLiveQueryCallback, this variant hands the implementation a signalNext to call when
 * it is ready for the next update.
 */
interface DittoLiveQueryWithNextSignalCallback {
    /**
     * Handle result changed of a live query.
     *
     * @param docs The new result set
     * @param event Information about changes to result set
     * @param signalNext To be called signaling the client is ready to receive the next callback
     */
    fun update(docs: List<DittoDocument>, event: DittoLiveQueryEvent, signalNext: DittoSignalNextCallback)
}
