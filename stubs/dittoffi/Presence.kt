// Stand-in for the native core's presence (v1, v2, v3) and connection requests.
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

fun ditto_presence_v1(ditto: CPointer<CDitto>): CPointer<ByteVar>? = throw NotImplementedError("issue [I]")

fun ditto_presence_v2(ditto: CPointer<CDitto>): CPointer<ByteVar> = throw NotImplementedError("issue [I]")

fun ditto_presence_v3(ditto: CPointer<CDitto>): CPointer<ByteVarOf<Byte>> = throw NotImplementedError("issue [I]")

fun ditto_register_presence_v1_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
): Unit = throw NotImplementedError("issue [I]")

fun ditto_register_presence_v2_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
): Unit = throw NotImplementedError("issue [I]")

fun ditto_register_presence_v3_callback(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
): Unit = throw NotImplementedError("issue [I]")

fun ditto_clear_presence_v1_callback(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [I]")

fun ditto_clear_presence_v2_callback(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [I]")

fun ditto_clear_presence_v3_callback(ditto: CPointer<CDitto>): Unit = throw NotImplementedError("issue [I]")

fun dittoffi_presence_set_connection_request_handler(
    ditto: CPointer<CDitto>,
    ctx: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<dittoffi_connection_request>) -> Unit>>?,
): Unit = throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_peer_key_string(request: CPointer<dittoffi_connection_request>): CPointer<ByteVar> =
    throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_peer_metadata_json(request: CPointer<dittoffi_connection_request>): CValue<DynamicArray<UByteVar>> =
    throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_identity_service_metadata_json(
    request: CPointer<dittoffi_connection_request>,
): CValue<DynamicArray<UByteVar>> = throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_connection_type(request: CPointer<dittoffi_connection_request>): dittoffi_connection_type =
    throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_authorize(
    request: CPointer<dittoffi_connection_request>,
    authorization: dittoffi_connection_request_authorization,
): Unit = throw NotImplementedError("issue [I]")

fun dittoffi_connection_request_free(request: CPointer<dittoffi_connection_request>): Unit = throw NotImplementedError("issue [I]")
