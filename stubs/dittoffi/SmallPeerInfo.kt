// Stand-in for the native core's small peer info.
package dittoffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer

fun ditto_small_peer_info_get_is_enabled(ditto: CPointer<CDitto>): Boolean = throw NotImplementedError("issue [C]")

fun ditto_small_peer_info_set_enabled(ditto: CPointer<CDitto>, enabled: Boolean): Unit = throw NotImplementedError("issue [C]")

fun ditto_small_peer_info_get_sync_scope(ditto: CPointer<CDitto>): DittoSmallPeerInfoSyncScope =
    throw NotImplementedError("issue [C]")

fun ditto_small_peer_info_set_sync_scope(ditto: CPointer<CDitto>, scope: DittoSmallPeerInfoSyncScope): Unit =
    throw NotImplementedError("issue [C]")

fun ditto_small_peer_info_get_metadata(ditto: CPointer<CDitto>): CPointer<ByteVar> = throw NotImplementedError("issue [C]")

fun ditto_small_peer_info_set_metadata(ditto: CPointer<CDitto>, metadata_json: String): Int = throw NotImplementedError("issue [C]")
