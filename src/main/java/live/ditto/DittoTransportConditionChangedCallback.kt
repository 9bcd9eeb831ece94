package live.ditto

/**
 * @suppress
 */
fun interface DittoTransportConditionChangedCallback {
    /**
     * Callback to be notified when the current transport condition changes.
     *
     * @param condition The transport condition.
     * @param subsystem The subsystem that is reporting the change in transport condition.
     */
    fun transportConditionDidChange(condition: DittoTransportCondition, subsystem: DittoConditionSource)
}
