/*
 * Declares a callback whose update method receives a collections event.
 */
package live.ditto

interface DittoCollectionsCallback {
    fun update(event: DittoCollectionsEvent)
}
