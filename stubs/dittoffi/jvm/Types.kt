// Stand-in for the native core's JVM binding types: opaque handles and the by-value types shared with dittoffi.
package dittoffi.jvm

import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointed
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.UByteVarOf
import java.io.File

/** A Ditto instance. */
class CDitto internal constructor(internal val instance: dittoffi.Instance) : CPointed()

/** An identity config, consumed by the instance made from it; [appId] is null for a playground without one. */
class CIdentityConfig internal constructor(internal val appId: String?, internal val online: Boolean) : CPointed()

/** A document snapshot: its own copy of the document, changed in place by the `ditto_document_*` setters. */
class CDocument internal constructor(internal val value: MutableMap<String, Any?>) : CPointed()

/** A write transaction: the writes it staged by collection and document key (null removes), applied at commit. */
class CWriteTransaction : CPointed() {
    internal val staged = HashMap<String, LinkedHashMap<String, Map<String, Any?>?>>()

    @Volatile
    internal var done = false
}

/** A read transaction: the committed collections as they were when it began. */
class CReadTransaction internal constructor(internal val data: Map<String, Map<String, Map<String, Any?>>>) : CPointed()

/** A login provider: its kept expiry callback, called with the seconds left. */
class CLoginProvider internal constructor(
    internal val expiry: dittoffi.KeptCallback<(CPointer<out CPointed>, UInt) -> Unit>,
) : CPointed()

/** A stored attachment: its [file]. */
class AttachmentHandle internal constructor(internal val file: File) : CPointed()

/** A disk-usage observer; [stop] ends its events and releases its callback. */
class DiskUsageObserver internal constructor(internal val stop: () -> Unit) : CPointed()

/** A legacy subscription: its validated [query]. */
class LegacySubscriptionHandle internal constructor(internal val query: dittoffi.LegacyQuery) : CPointed()

/** An incoming connection request; [authorization] records the answer. */
class dittoffi_connection_request internal constructor(
    internal val peerKeyString: String,
    internal val peerMetadataJson: String,
    internal val identityServiceMetadataJson: String,
    internal val connectionType: dittoffi.dittoffi_connection_type,
) : CPointed() {
    @Volatile
    internal var authorization: dittoffi.dittoffi_connection_request_authorization? = null
}

/** An authentication status; it owns its [userId] string. */
class dittoffi_authentication_status internal constructor(
    internal val isAuthenticated: Boolean,
    internal val userId: CPointer<ByteVar>?,
) : CPointed()

/** An error. */
class dittoffi_error internal constructor(internal val code: dittoffi.dittoffi_error_code, internal val description: String) :
    CPointed()

/** A DQL query result: its [items] as DQL shows them and the canonical ids of the documents it [mutated]. */
class dittoffi_query_result internal constructor(internal val items: List<Map<String, Any?>>, internal val mutated: List<ByteArray>) :
    CPointed()

/** One item of a DQL query result: its [value]. */
class dittoffi_query_result_item internal constructor(internal val value: Map<String, Any?>) : CPointed()

/** A core panic: its [message] and [stackTrace]. */
class dittoffi_panic internal constructor(internal val message: String, internal val stackTrace: String) : CPointed()

typealias c_cb_params = dittoffi.c_cb_params
typealias ChangeHandlerWithQueryResult = dittoffi.ChangeHandlerWithQueryResult
typealias dittoffi_result_uint64 = dittoffi.dittoffi_result_uint64
typealias slice_ref_uint8 = dittoffi.DynamicArray<UByteVarOf<UByte>>
