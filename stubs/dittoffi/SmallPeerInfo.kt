// Stand-in for the native core's small peer info.
package dittoffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer

/** The small peer info of an instance: off, local only and empty until set. */
internal class SmallPeerInfo {
    @Volatile var enabled = false
    @Volatile var scope = DittoSmallPeerInfoSyncScope.LocalPeerOnly
    @Volatile var metadata = "{}"
}

internal val Instance.smallPeerInfo get() = part { SmallPeerInfo() }

/** The largest metadata accepted, in bytes of JSON. */
private const val METADATA_MAX_SIZE = 4096

/** The deepest nesting accepted: the metadata object and one level of maps or lists in it. */
private const val METADATA_MAX_DEPTH = 2

private fun depth(value: Any?): Int = when (value) {
    is Map<*, *> -> 1 + (value.values.maxOfOrNull(::depth) ?: 0)
    is List<*> -> 1 + (value.maxOfOrNull(::depth) ?: 0)
    else -> 0
}

fun ditto_small_peer_info_get_is_enabled(ditto: CPointer<CDitto>): Boolean = ditto.instance.smallPeerInfo.enabled

fun ditto_small_peer_info_set_enabled(ditto: CPointer<CDitto>, enabled: Boolean) {
    ditto.instance.smallPeerInfo.enabled = enabled
}

fun ditto_small_peer_info_get_sync_scope(ditto: CPointer<CDitto>): DittoSmallPeerInfoSyncScope = ditto.instance.smallPeerInfo.scope

fun ditto_small_peer_info_set_sync_scope(ditto: CPointer<CDitto>, scope: DittoSmallPeerInfoSyncScope) {
    ditto.instance.smallPeerInfo.scope = scope
}

fun ditto_small_peer_info_get_metadata(ditto: CPointer<CDitto>): CPointer<ByteVar> = cString(ditto.instance.smallPeerInfo.metadata)

/** Stores the JSON object [metadata_json]: 0, or 1 when too large, 2 when nested too deep, 3 when not a JSON object. */
fun ditto_small_peer_info_set_metadata(ditto: CPointer<CDitto>, metadata_json: String): Int {
    if (metadata_json.encodeToByteArray().size > METADATA_MAX_SIZE) return 1
    val value = runCatching { decodeJson(metadata_json) }.getOrNull() as? Map<*, *> ?: return 3
    if (depth(value) > METADATA_MAX_DEPTH) return 2
    ditto.instance.smallPeerInfo.metadata = metadata_json
    return 0
}
