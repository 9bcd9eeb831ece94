/*
 * Maps connection types between the native enum and the Kotlin enum. Going from native to Kotlin,
 * any value outside the four known types throws a fatal error and returns nothing. The reverse
 * direction covers all four Kotlin cases and so never throws.
 */
@file:JvmName("DittoConnectionTypeKt")

package live.ditto

import dittoffi.dittoffi_connection_type

fun dittoffi_connection_type.fromFfi(): DittoConnectionType {
  val type: DittoConnectionType
  when(this) {
    dittoffi_connection_type.Bluetooth -> type = DittoConnectionType.Bluetooth
    dittoffi_connection_type.AccessPoint -> type = DittoConnectionType.AccessPoint
    dittoffi_connection_type.P2PWiFi -> type = DittoConnectionType.P2PWiFi
    dittoffi_connection_type.WebSocket -> type = DittoConnectionType.WebSocket
    
    else -> throw DittoError.FatalError(message = "Internal inconsistency, unknown connection type: ${this}")
  }
  return type
}

fun DittoConnectionType.toFfi(): dittoffi_connection_type {
  return when (this) {
    DittoConnectionType.Bluetooth -> dittoffi_connection_type.Bluetooth
    DittoConnectionType.AccessPoint -> dittoffi_connection_type.AccessPoint
    DittoConnectionType.P2PWiFi -> dittoffi_connection_type.P2PWiFi
    DittoConnectionType.WebSocket -> dittoffi_connection_type.WebSocket
  }
}
