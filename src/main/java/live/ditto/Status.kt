/*
 * Reports transport state for a Ditto held only weakly. Diagnostics are read as native JSON and
 * decoded. submit registers a bridged callback that routes condition changes to the Ditto's
 * callback, and shutdown clears it by registering nulls.
 */
package live.ditto

import dittoffi.ConditionSource
import dittoffi.TransportCondition
import dittoffi.jvm.CDitto
import dittoffi.ditto_register_transport_condition_changed_callback
import dittoffi.ditto_transports_diagnostics
import java.lang.ref.WeakReference
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString
import live.ditto.internal.ffi.RustBridge
import live.ditto.serialization.decodeValueFromJSON

/** Checks the status of Ditto's transport conditions. */
class Status internal constructor(val ditto: WeakReference<DittoBase>) {
  /**
   * Returns a diagnostics snapshot of the current status of active transports.
   */
  fun getTransportDiagnostics(dittoRaw: CPointer<CDitto>): DittoTransportDiagnostics {
    val ptr = ditto_transports_diagnostics(dittoRaw)
    // A null native result is not treated as an error here; it becomes an empty string and goes to
    // the decoder.
    val json = ptr?.toKString() ?: ""
    return try {
      decodeValueFromJSON(json, DittoTransportDiagnostics.serializer())
    } catch (e: Throwable) {
      // Any decode failure, of any Throwable type, is rethrown as a TransportError that keeps the
      // original cause.
      throw DittoError.TransportError(
              DittoError.TransportErrorReason.FailedToDecodeTransportDiagnostics(e)
      )
    }
  }

  /**
   * Subscribe to transport condition status updates.
   * @hide
   */
  fun submit(dittoHandle: CPointer<CDitto>) {
    val bridge = RustBridge(
            bridgeConditionSourceAndConditionToUnitCall_cptr
    ) { conditionSource: ConditionSource, condition: TransportCondition ->
      this@Status.transportConditionDidChange(
              conditionSource,
              condition,
      )
    }

    // Inside this block, context, retainFunction, releaseFunction and kotlinFunction come from the
    // bridge and are handed to the native registration.
    bridge.performRustCallWithArc {
      ditto_register_transport_condition_changed_callback(dittoHandle, context, retainFunction, releaseFunction, kotlinFunction)
    }
  }

  fun shutdown(dittoHandle: CPointer<CDitto>) {
    ditto_register_transport_condition_changed_callback(dittoHandle, null, null, null, null)
  }

  private fun transportConditionDidChange(source: ConditionSource, condition: TransportCondition) {
      // Each early return drops the update silently: the Ditto was collected, has no callback, or
      // the source has no DittoConditionSource mapping.
      val safeDitto = ditto.get() ?: return
      val safeCallback = safeDitto.callback ?: return
      val safeConditionSource = DittoConditionSource.fromConditionSource(source) ?: return
      safeCallback.transportConditionDidChange(
              condition = DittoTransportCondition.fromTransportCondition(condition),
              subsystem = safeConditionSource,
      )
  }
}
