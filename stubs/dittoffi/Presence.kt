// Stand-in for the native core's presence (v1, v2, v3) and connection requests: the local peer alone, no requests arrive.
package dittoffi

import dittoffi.jvm.CDitto
import dittoffi.jvm.dittoffi_connection_request
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.ByteVarOf
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.invoke
import kotlinx.cinterop.pointed
import kotlinx.cinterop.readValue
import java.security.MessageDigest
import java.util.Base64

private typealias JsonCallback = (CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit

/** The presence callbacks an instance keeps, by presence version (0 is the connection-request handler). */
private class PresenceState : HashMap<Int, KeptCallback<*>>() {
    /** Keeps [callback] under [key] (null removes it), dropping the one it replaces. */
    fun keep(key: Int, callback: KeptCallback<*>?) =
        synchronized(this) { if (callback == null) remove(key) else put(key, callback) }?.drop()
}

private val Instance.presence: PresenceState
    get() = part {
        PresenceState().also { state ->
            onLocalPeerChange = { deliver(2); deliver(3) }
            onShutdown { synchronized(state) { state.values.toList().also { state.clear() } }.forEach { it.drop() } }
        }
    }

/** Hands the registered callback of [version] the current presence JSON, on the event thread. */
@Suppress("UNCHECKED_CAST")
private fun Instance.deliver(version: Int) {
    val kept = synchronized(presence) { presence[version] } as KeptCallback<JsonCallback>? ?: return
    events.execute { if (!kept.isDropped) kept.callback(kept.context!!, cString(presenceJson(version))) }
}

private val os: String = System.getProperty("os.name")

/** The local peer's key: 32 bytes derived from the site id. */
private val Instance.peerKey get() = MessageDigest.getInstance("SHA-256").digest(siteId.toString().toByteArray()).map { it.toInt() and 0xff }

/** Presence [version] 1 (remote peers: none), 2 (with the local peer) or 3 (the presence graph). */
private fun Instance.presenceJson(version: Int): String = when (version) {
    1 -> "[]"
    2 -> encodeJson(
        mapOf(
            "localPeer" to siteId.toLong(),
            "peers" to listOf(mapOf("id" to siteId.toLong(), "siteId" to siteId.toString(), "pubkey" to peerKey, "deviceName" to deviceName, "os" to os)),
        ),
    )
    else -> {
        val key = peerKey
        val keyString = "pk" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(key.size) { key[it].toByte() })
        val localPeer = mapOf(
            "address" to mapOf("siteId" to siteId.toString().toBigInteger(), "pubkey" to key),
            "connections" to emptyList<Any>(), "deviceName" to deviceName, "dittoSdkVersion" to sdkVersion,
            "isConnectedToDittoCloud" to false, "os" to os, "peerKey" to key, "peerKeyString" to keyString,
        )
        encodeJson(mapOf("localPeer" to localPeer, "remotePeers" to emptyList<Any>()))
    }
}

/** Registers [callback] for presence [version], replacing (and releasing) the one before. */
private fun register(
    ditto: CPointer<CDitto>,
    version: Int,
    ctx: CPointer<out CPointed>?,
    retain: ContextFunction?,
    release: ContextFunction?,
    callback: CPointer<CFunction<JsonCallback>>?,
) = ditto.instance.presence.keep(version, KeptCallback.keep(ctx, retain, release, callback))

fun ditto_presence_v1(ditto: CPointer<CDitto>): CPointer<ByteVar>? = cString(ditto.instance.presenceJson(1))

fun ditto_presence_v2(ditto: CPointer<CDitto>): CPointer<ByteVar> = cString(ditto.instance.presenceJson(2))

/** The presence graph JSON; the caller frees it. */
fun ditto_presence_v3(ditto: CPointer<CDitto>): CPointer<ByteVarOf<Byte>> = cString(ditto.instance.presenceJson(3))

fun ditto_register_presence_v1_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
) = register(ditto, 1, ctx, retain, release, callback)

fun ditto_register_presence_v2_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
) = register(ditto, 2, ctx, retain, release, callback)

/** Registers the presence graph callback, called with the graph JSON (borrowed) whenever it changes. */
fun ditto_register_presence_v3_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
) = register(ditto, 3, ctx, retain, release, callback)

fun ditto_clear_presence_v1_callback(ditto: CPointer<CDitto>) = ditto.instance.presence.keep(1, null)

fun ditto_clear_presence_v2_callback(ditto: CPointer<CDitto>) = ditto.instance.presence.keep(2, null)

fun ditto_clear_presence_v3_callback(ditto: CPointer<CDitto>) = ditto.instance.presence.keep(3, null)

/** Keeps the handler of incoming connection requests (all null removes it); with no peers none arrives. */
fun dittoffi_presence_set_connection_request_handler(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<dittoffi_connection_request>) -> Unit>>?,
) = ditto.instance.presence.keep(0, KeptCallback.keep(ctx, retain, release, callback))

fun dittoffi_connection_request_peer_key_string(request: CPointer<dittoffi_connection_request>): CPointer<ByteVar> =
    cString(request.pointed.peerKeyString)

fun dittoffi_connection_request_peer_metadata_json(request: CPointer<dittoffi_connection_request>): CValue<DynamicArray<UByteVar>> =
    byteSlice(request.pointed.peerMetadataJson.toByteArray()).readValue()

fun dittoffi_connection_request_identity_service_metadata_json(
    request: CPointer<dittoffi_connection_request>,
): CValue<DynamicArray<UByteVar>> = byteSlice(request.pointed.identityServiceMetadataJson.toByteArray()).readValue()

fun dittoffi_connection_request_connection_type(request: CPointer<dittoffi_connection_request>): dittoffi_connection_type =
    request.pointed.connectionType

fun dittoffi_connection_request_authorize(
    request: CPointer<dittoffi_connection_request>,
    authorization: dittoffi_connection_request_authorization,
) {
    request.pointed.authorization = authorization
}

/** Requests are garbage collected; freeing one is a no-op. */
fun dittoffi_connection_request_free(request: CPointer<dittoffi_connection_request>) {}
