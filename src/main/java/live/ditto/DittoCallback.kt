/*
 * Declares a callback type that adds nothing to the transport-condition callback it extends.
 */
package live.ditto

interface DittoCallback : DittoTransportConditionChangedCallback
