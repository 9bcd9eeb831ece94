// Stand-in for the native core's transports: conditions, diagnostics and transport config.
package dittoffi

import dittoffi.jvm.CDitto
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CFunction
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CValue
import kotlinx.cinterop.UByteVar

/** The transport state of an instance. */
internal class Transports {
    var conditionCallback: KeptCallback<(CPointer<out CPointed>?, ConditionSource, TransportCondition) -> Unit>? = null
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

fun ditto_transports_diagnostics(ditto: CPointer<CDitto>): CPointer<ByteVar>? = throw NotImplementedError("issue [C]")

fun dittoffi_ditto_transport_config(ditto: CPointer<CDitto>): CValue<DynamicArray<UByteVar>> =
    throw NotImplementedError("issue [C]")

fun dittoffi_ditto_try_set_transport_config(
    ditto: CPointer<CDitto>,
    config: CValue<DynamicArray<UByteVar>>,
    p3: Boolean,
): CValue<dittoffi_result_void> = throw NotImplementedError("issue [C]")

fun dittoffi_transports_refresh_permissions(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [C]")

fun dittoffi_transports_update_app_in_foreground(ditto: CPointer<CDitto>, in_foreground: Boolean): Unit =
    throw NotImplementedError("issue [C]")
