/*
 * Builds a new Kotlin request wrapper around the given native pointer.
 */
@file:JvmName("DittoConnectionRequestKt")

package live.ditto

import dittoffi.jvm.dittoffi_connection_request
import kotlinx.cinterop.CPointer

fun CPointer<dittoffi_connection_request>.fromFfi(): DittoConnectionRequest {
  return DittoConnectionRequest(this)
}
