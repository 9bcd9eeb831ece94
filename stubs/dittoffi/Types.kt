// Stand-in for the native core's enums and structs.
package dittoffi

import dittoffi.jvm.AttachmentHandle
import dittoffi.jvm.CDitto
import dittoffi.jvm.CDocument
import dittoffi.jvm.CReadTransaction
import dittoffi.jvm.CWriteTransaction
import dittoffi.jvm.LegacySubscriptionHandle
import dittoffi.jvm.dittoffi_error
import dittoffi.jvm.dittoffi_query_result
import kotlinx.cinterop.ByteVar
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.CStructVar
import kotlinx.cinterop.UByteVar
import kotlinx.cinterop.UByteVarOf
import kotlinx.cinterop.ULongVarOf

enum class LiveQueryAvailability { Always, WhenSignalled }

/** The CRDT types; [value] tags them in CBOR. */
enum class DittoCrdtType(val value: UInt) { Counter(0u), Register(1u), Attachment(2u) }

enum class TransportCondition {
    Unknown, Ok, GenericFailure, AppInBackground, MdnsFailure, TcpListenFailure, NoBleCentralPermission,
    NoBlePeripheralPermission, CannotEstablishConnection, BleDisabled, NoBleHardware, WifiDisabled, TemporarilyUnavailable,
}

enum class ConditionSource { Bluetooth, Tcp, Awdl, Mdns }

enum class PathAccessorType { Any, String, Bool, Int, Float, Double, Array, Object, Attachment, Counter, Register }

enum class StringPrimitiveFormat { WithQuotes, WithoutQuotes }

enum class Platform { Mac, Linux, Android }

enum class Language { Unknown, JVMBased }

enum class FsComponent { Root }

/** Log levels, most severe first. */
enum class CLogLevel { Error, Warning, Info, Debug, Verbose }

enum class AttachmentFileOperation { Copy, Move }

enum class WriteStrategyRs { Merge, InsertIfAbsent, InsertDefaultIfAbsent, UpdateDifferentValues }

enum class QuerySortDirection { Ascending, Descending }

enum class Base64PaddingMode { Unpadded }

enum class dittoffi_connection_type { Bluetooth, AccessPoint, P2PWiFi, WebSocket }

enum class dittoffi_connection_request_authorization { Deny, Allow }

enum class dittoffi_error_code {
    ActivationNotActivated, Base64Invalid, Crdt, DqlInvalidQueryArgs, DqlQueryCompilation, DqlUnsupported, Internal,
    IoAlreadyExists, IoNotFound, IoPermissionDenied, IoOperationFailed, JsFloatingStoreOperation,
    LockedDittoWorkingDirectory, StoreDatabase, StoreDocumentNotFound, StoreQuery, ValidationInvalidCbor,
    ValidationInvalidJson, ValidationNotAMap, ValidationSizeLimitExceeded, Unknown, Unsupported,
}

enum class DittoSmallPeerInfoSyncScope { BigPeerOnly, LocalPeerOnly }

enum class HistoryTracking { Disabled }

enum class TransportConfigMode { PlatformIndependent }

enum class LicenseVerificationResult { LicenseOk, LicenseExpired, VerificationFailed, UnsupportedFutureVersion }

/**
 * Unlike structs generated by Kotlin/Native cinterop, which take a raw pointer and read and write
 * each field at a fixed offset in native memory, this struct and the others in this file hold
 * their fields as plain JVM properties that start at zero, null or an empty array.
 */
class DocumentResult : CStructVar() {
    var status_code: Int = 0
    var document: CPointer<CDocument>? = null
}

class BoolResult : CStructVar() {
    var status_code: Int = 0
    var bool_value: Boolean = false
}

class InsertResult : CStructVar() {
    var status_code: Int = 0
    var id = DynamicArray<UByteVar>()
}

class DocumentsResult : CStructVar() {
    var status_code: Int = 0
    var documents = Vector<CPointerVarOf<CPointer<CDocument>>>()
}

class IdsResult : CStructVar() {
    var status_code: Int = 0
    var ids = Vector<DynamicArray<UByteVarOf<UByte>>>()
}

class WriteTxnResult : CStructVar() {
    var status_code: Int = 0
    var txn: CPointer<CWriteTransaction>? = null
}

class ReadTxnResult : CStructVar() {
    var status_code: Int = 0
    var txn: CPointer<CReadTransaction>? = null
}

class CollectionNamesResult : CStructVar() {
    var status_code: Int = 0
    var names = Vector<CPointerVarOf<CPointer<ByteVar>>>()
}

class U64Result : CStructVar() {
    var status_code: Int = 0
    var u64: ULong = 0u
}

class U64SResult : CStructVar() {
    var status_code: Int = 0
    var u64_s: ULong = 0u
}

class CStringResult : CStructVar() {
    var status_code: Int = 0
    var c_string: CPointer<ByteVar>? = null
}

class I64Result : CStructVar() {
    var status_code: Int = 0
    var i64: Long = 0
}

class PathCborResult : CStructVar() {
    var status_code: Int = 0
    var cbor = DynamicArray<UByteVar>()
}

class LegacySubscriptionResult : CStructVar() {
    var status_code: Int = 0
    var handle: CPointer<LegacySubscriptionHandle>? = null
}

class CancelTokenResult : CStructVar() {
    var status_code: UInt = 0u
    var cancel_token: ULong = 0u
}

class CAttachment : CStructVar() {
    var id = DynamicArray<UByteVar>()
    var len: ULong = 0u
    var len_s: ULong = 0u
    var handle: CPointer<AttachmentHandle>? = null
}

class COrderByParam : CStructVar() {
    var query_c_str: CPointer<ByteVar>? = null
    var direction = QuerySortDirection.Ascending
}

/** A legacy live-query event. */
class c_cb_params : CStructVar() {
    var documents = Vector<CPointerVarOf<CPointer<CDocument>>>()
    var old_documents = Vector<CPointerVarOf<CPointer<CDocument>>>()
    var insertions = DynamicArray<ULongVarOf<ULong>>()
    var deletions = DynamicArray<ULongVarOf<ULong>>()
    var updates = DynamicArray<ULongVarOf<ULong>>()
    var moves = DynamicArray<ULongVarOf<ULong>>()
    var initial: Boolean = false

    /** Whether this is the first event of the query. */
    fun is_initial(): Boolean = initial
}

/** A change-observer event. */
class ChangeHandlerWithQueryResult : CStructVar() {
    var query_result: CPointer<dittoffi_query_result>? = null
}

class dittoffi_result_void : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
}

class dittoffi_result_uint64 : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
    var success_s: ULong = 0u
}

class dittoffi_result_int64 : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
    var success: Long = 0
}

class dittoffi_result_CDitto_ptr : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
    var success: CPointer<CDitto>? = null
}

class dittoffi_result_dittoffi_query_result_ptr : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
    var success: CPointer<dittoffi_query_result>? = null
}

class dittoffi_result_slice_boxed_uint8 : CStructVar() {
    var error: CPointer<dittoffi_error>? = null
    var success = DynamicArray<UByteVar>()
}
