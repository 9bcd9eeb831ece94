// Stand-in for the native core's transports: conditions, diagnostics and transport config.
package dittoffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.cValue
import kotlinx.cinterop.invoke
import kotlinx.cinterop.readValue

/** The transport state of an instance; [config] starts as the empty CBOR map, which means all defaults. */
internal class Transports {
    var conditionCallback: KeptCallback<(CPointer<out CPointed>?, ConditionSource, TransportCondition) -> Unit>? = null
    var config = byteArrayOf(0xA0.toByte())
    var inForeground = true
}

internal val Instance.transports: Transports
    get() = part { Transports().also { t -> onShutdown { synchronized(t) { t.conditionCallback.also { t.conditionCallback = null } }?.drop() } } }

fun ditto_register_transport_condition_changed_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, ConditionSource, TransportCondition) -> Unit>>?,
) {
    val transports = ditto.instance.transports
    val kept = KeptCallback.keep(ctx, retain, release, callback)
    synchronized(transports) { transports.conditionCallback.also { transports.conditionCallback = kept } }?.drop()
}

/** No transport ever runs, so there is nothing to report. */
fun ditto_transports_diagnostics(ditto: CPointer<CDitto>): CPointer<ByteVar>? = cString("""{"transports":[]}""")

fun dittoffi_ditto_transport_config(ditto: CPointer<CDitto>): CValue<DynamicArray<UByteVar>> =
    ditto.instance.transports.let { synchronized(it) { byteSlice(it.config) } }.readValue()

/** Keeps a copy of [config], which must be a CBOR map. */
fun dittoffi_ditto_try_set_transport_config(
    ditto: CPointer<CDitto>,
    config: CValue<DynamicArray<UByteVar>>,
    p3: Boolean,
): CValue<dittoffi_result_void> {
    val bytes = config.toByteArray()
    val transports = ditto.instance.transports
    val valid = runCatching { decodeCbor(bytes) is Map<*, *> }.getOrDefault(false)
    if (valid) synchronized(transports) { transports.config = bytes }
    return cValue {
        if (!valid) error = ffiError(dittoffi_error_code.ValidationInvalidCbor, "The transport config is not a CBOR map.")
    }
}

/** No transport needs permissions here. */
fun dittoffi_transports_refresh_permissions(ditto: CPointer<CDitto>) {}

/**
 * Records whether the app is in the foreground; a change reports `AppInBackground` (or `Ok` when back)
 * for each peer-to-peer transport the config enables.
 */
fun dittoffi_transports_update_app_in_foreground(ditto: CPointer<CDitto>, in_foreground: Boolean) {
    val instance = ditto.instance
    val transports = instance.transports
    val (kept, config) = synchronized(transports) {
        if (transports.inForeground == in_foreground) return
        transports.inForeground = in_foreground
        transports.conditionCallback to transports.config
    }
    kept ?: return
    val p2p = decodeCbor(config)
    val sources = listOf("bluetooth_le" to ConditionSource.Bluetooth, "lan" to ConditionSource.Tcp)
        .mapNotNull { (key, source) -> source.takeIf { valueAt(p2p, listOf("peer_to_peer", key, "enabled")) == true } }
    val condition = if (in_foreground) TransportCondition.Ok else TransportCondition.AppInBackground
    instance.events.execute { sources.forEach { if (!kept.isDropped) kept.callback(kept.context, it, condition) } }
}
