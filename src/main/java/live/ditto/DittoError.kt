package live.ditto

import dittoffi.dittoffi_error_code
import dittoffi.dittoffi_error_description
import dittoffi.dittoffi_error_free
import dittoffi.jvm.dittoffi_error
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import kotlinx.cinterop.CPointer
import kotlinx.cinterop.toKString

/**
 * Represents the overarching error that can be thrown by various different Ditto's API.
 */
public sealed class DittoError : Throwable() {
    /**
     * Final so that every subclass reports the same text through `getLocalizedMessage`, and never
     * null. `Throwable()` is built with no message, so this fallback is what `toString` shows if
     * `message` yields null.
     */
    final override fun getLocalizedMessage(): String = message ?: "An unknown error occurred."

    /**
     * Recomputed on each access. Because this `when` is an expression over a sealed hierarchy,
     * adding a subclass or a reason case will not compile until a branch is added here. A subclass
     * that declares its own `override val message` supplies its own getter in place of this one.
     */
    override val message: String?
        get() = when (val e = this) {
            is ActivationError -> when (val reason = e.reason) {
                is ActivationErrorReason.LicenseTokenExpired -> reason.message
                is ActivationErrorReason.LicenseTokenVerificationFailed -> reason.message
                is ActivationErrorReason.LicenseTokenUnsupportedFutureVersion -> reason.message
                is ActivationErrorReason.NotActivatedError -> reason.message
            }

            is AuthenticationError -> when (e.reason) {
                is AuthenticationErrorReason.FailedToAuthenticate -> "Failed to authenticate with the remote server."
            }

            is FatalError -> "Fatal error: ${e.message}"
            is FilesystemError -> "An error occurred accessing the filesystem: ${e.message}"
            is InternalError -> when (val reason = e.reason) {
                is InternalErrorReason.NativeReferenceMissing -> reason.message
                is InternalErrorReason.WeakReferenceCleared -> reason.message
            }

            is IoError -> when (val reason = e.reason) {
                is IoErrorReason.IoAlreadyExists -> reason.message
                is IoErrorReason.IoNotFound -> reason.message
                is IoErrorReason.IoPermissionDenied -> reason.message
                is IoErrorReason.IoOperationFailed -> reason.message
            }

            is LockedWorkingDirectoryError -> """
                Outstanding usage of ditto's working directory detected when trying to construct a new
                Ditto instance, which would have led to concurrent usage of the backing database files.
                ${e.message}
                """.trimIndent()

            is PresenceError -> when (val reason = e.reason) {
                is PresenceErrorReason.FailedToEncodeJson -> "Error generating presence JSON: ${reason.error.localizedMessage}"
                is PresenceErrorReason.FailedToDecodeJson -> "Error parsing presence JSON: ${reason.error.localizedMessage}"
                is PresenceErrorReason.JsonParsingError -> "Error parsing presence JSON: ${reason.message}"
            }

            is StoreError -> when (val r = e.reason) {
                is StoreErrorReason.AttachmentFileNotFound -> r.message
                is StoreErrorReason.AttachmentFilePermissionDenied -> r.message
                is StoreErrorReason.AttachmentNotFound -> r.message
                is StoreErrorReason.AttachmentTokenInvalid -> r.message
                is StoreErrorReason.FailedToCreateAttachment -> r.message
                is StoreErrorReason.FailedToFetchAttachment -> r.message
                is StoreErrorReason.AttachmentCopyTargetAlreadyExists ->
                    "The target file for the attachment copy already exists. Error: ${r.error.localizedMessage}."

                is StoreErrorReason.AttachmentDataRetrievalError ->
                    "The attachment data failed to be retrieved. Full error: ${r.error}."

                is StoreErrorReason.AttachmentFileCopyError ->
                    "The attachment file failed to be copied. Full error: ${r.error}."

                is StoreErrorReason.BackendError ->
                    "An error occurred with the storage backend: ${r.message}."

                is StoreErrorReason.CrdtError -> r.message
                is StoreErrorReason.DocumentContentEncodingFailed -> {
                    // `error` is nullable. When it is null the text becomes "The provided document
                    // content failed to be encoded. " with a trailing space, because `orEmpty()`
                    // adds nothing after the period.
                    val errorString = r.error?.let { "Error: ${it.localizedMessage}" }
                    "The provided document content failed to be encoded. ${errorString.orEmpty()}"
                }

                is StoreErrorReason.DocumentNotFound ->
                    "The document with the provided identifier could not be found."

                is StoreErrorReason.FailedToCopyAttachment ->
                    "The attachment failed to be copied. Error: ${r.error.localizedMessage}."

                is StoreErrorReason.FailedToDecodeCounter ->
                    "Failed to decode Counter. Error: ${r.message}."

                is StoreErrorReason.FailedToDecodeData -> {
                    // Same nullable pattern as above. A null `error` gives "The data could not be
                    // decoded. " with no error detail appended.
                    val errorString = r.error?.let { "Error: ${it.localizedMessage}" }
                    "The data could not be decoded. ${errorString.orEmpty()}"
                }

                is StoreErrorReason.FailedToDecodeDocument -> "The document could not be decoded. Error: ${r.error.localizedMessage}."

                is StoreErrorReason.FailedToDecodeValue ->
                    "Failed to decode value. Error: ${r.error.localizedMessage}."

                is StoreErrorReason.FailedToEncodeValue ->
                    "Failed to encode value: ${r.value}. Error: ${r.message}."

                is StoreErrorReason.FailedToGetDocumentData ->
                    "The document's data at the path ${r.path} could not be obtained."

                is StoreErrorReason.FailedToGetDocumentIDData ->
                    "The document ID's data at the path ${r.path} could not be obtained."

                is StoreErrorReason.FailedToInitializeDittoDirectory -> "The directory that Ditto attempted to use for its persisted data could not be initialized. Error: ${r.error.localizedMessage}."
                is StoreErrorReason.InvalidCrdtType -> "An invalid CRDT type was encountered. Error: ${r.message}"
                is StoreErrorReason.InvalidDocumentStructure -> "The document's internal representation was invalid: ${r.cbor}"
                is StoreErrorReason.InvalidLiveQueryId -> "The live query did not obtain a valid identifier."
                is StoreErrorReason.InvalidValueForCrdt -> "An invalid value was encountered for a corresponding CRDT type." +
                    "Error: ${r.message}"

                is StoreErrorReason.NoIdPresentInDocument -> "The document did not have an `_id` when attempting to decode it."
                is StoreErrorReason.NonStringKeyInDocument ->
                    "The document, represented as a CBOR map, had a key that was not a string: ${r.key}"

                // `QueryArgumentsInvalid` is a singleton object, so it is matched by equality
                // rather than with `is`. The branch has no payload to interpolate.
                StoreErrorReason.QueryArgumentsInvalid ->
                    "The provided query arguments were invalid."

                is StoreErrorReason.QueryCompilationFailed ->
                    "Compilation of the provided query failed. Query: ${r.query}."

                is StoreErrorReason.QueryError -> r.message
                is StoreErrorReason.QueryInvalid -> r.message
                is StoreErrorReason.QueryNotSupported -> r.message
            }

            is TransportError -> when (val reason = e.reason) {
                is TransportErrorReason.FailedToDecodeTransportDiagnostics ->
                    "Decoding of transport diagnostics data failed. Error: ${reason.error.localizedMessage}."

                is TransportErrorReason.IncorrectPlatformTransportConfig ->
                    "The provided transport config is for the wrong platform. $reason"
            }

            is UnknownError -> e.message
            is UnsupportedError -> e.message
            is ValidationError -> when (val reason = e.reason) {
                is ValidationErrorReason.Base64Invalid -> "Invalid base64-encoded string: $reason"
                is ValidationErrorReason.DepthLimitExceeded -> "Depth limit exceeded."
                is ValidationErrorReason.InternalSubsystemUnavailable -> "The Ditto internal observability subsystem is unavailable"
                is ValidationErrorReason.InvalidCbor -> "Expected valid CBOR. $reason"
                is ValidationErrorReason.InvalidJson -> "Expected valid JSON. $reason"
                is ValidationErrorReason.MissingKey -> "A required map entry is missing: ${reason.keyName}."
                is ValidationErrorReason.NotAMap -> "Metadata failed parsing."
                is ValidationErrorReason.NotJsonCompatible -> reason.message
                is ValidationErrorReason.SizeLimitExceeded -> "Metadata size limit exceeded."
                is ValidationErrorReason.UnknownSyncScope -> "Unknown sync scope: $reason"
            }
        }

    /**
     * A license token has not been set into the `Ditto` instance.
     */
    public data class ActivationError internal constructor(public val reason: ActivationErrorReason) :
        DittoError()

    /**
     * Represents a activation error reason.
     */
    public sealed class ActivationErrorReason {
        /**
         * A license token has not been set into the `Ditto` instance.
         */
        public data class NotActivatedError(public val message: String) : ActivationErrorReason()

        /**
         * The provided license token is no longer valid.
         */
        public data class LicenseTokenExpired(public val message: String) : ActivationErrorReason()

        /**
         * The provided license token failed verification.
         */
        public data class LicenseTokenVerificationFailed(public val message: String) : ActivationErrorReason()

        /**
         * The provided license token is for a future, unsupported version of Ditto.
         */
        public data class LicenseTokenUnsupportedFutureVersion(public val message: String) :
            ActivationErrorReason()
    }

    /**
     * Failed to authenticate with the remote server.
     */
    public data class AuthenticationError internal constructor(public val reason: AuthenticationErrorReason) :
        DittoError()

    /**
     * Represents an authentication error reason.
     */
    public sealed class AuthenticationErrorReason {
        /**
         * Failed to authenticate with the remote server.
         */
        public object FailedToAuthenticate : AuthenticationErrorReason()
    }

    /**
     * An error occurred interacting with Ditto's filesystem.
     *
     * @property message message -- The error message related to Ditto's filesystem.
     */
    @Deprecated(
        "Catch IoError to handle these error cases.",
        ReplaceWith("IoError"),
    )
    /**
     * Still part of the sealed hierarchy, so the `message` getter must keep a branch for it while
     * it exists.
     */
    public data class FilesystemError internal constructor(override val message: String) :
        DittoError()

    /**
     * An internal error occurred.
     *
     * @property reason -- Why the error occurred
     */
    @Deprecated(
        "Catch FatalError to handle these error cases.",
        ReplaceWith("FatalError"),
    )
    /**
     * Kept in the sealed hierarchy for the same reason. Removing it also means removing its branch
     * in `message` and the `InternalErrorReason` types below.
     */
    public data class InternalError internal constructor(public val reason: InternalErrorReason) :
        DittoError()

    /**
     * Represents an internal error reason.
     */
    @Deprecated(
        "See FatalError.message.",
        ReplaceWith("FatalError"),
    )
    /**
     * Its subclasses are matched exhaustively in `message`. Any case added or removed here must be
     * mirrored there.
     */
    public sealed class InternalErrorReason {
        /**
         * An internal reference was missing.
         */
        @Deprecated(
            "See FatalError.message.",
            ReplaceWith("FatalError"),
        )
        /**
         * Deprecated, but still matched in the `message` getter. It stays constructible for
         * callers that pattern-match on it.
         */
        public data class NativeReferenceMissing(public val message: String) : InternalErrorReason()

        /**
         * A weak reference was cleared.
         */
        @Deprecated(
            "See FatalError.message.",
            ReplaceWith("FatalError"),
        )
        /**
         * Same as `NativeReferenceMissing`: deprecated, but still listed in `message`.
         */
        public data class WeakReferenceCleared(public val message: String) : InternalErrorReason()
    }

    /**
     * An error occurred when attempting to acquire an exclusive lock on Ditto's working directory,
     * which is necessary to ensure its backing database files are not used concurrently.
     *
     * @property message message -- Some details about the error.
     */
    public data class LockedWorkingDirectoryError internal constructor(override val message: String) :
        DittoError()

    /**
     * Represents a fatal error state in Ditto.
     *
     *  @property message message -- Details about the error.
     */
    public data class FatalError internal constructor(override val message: String) : DittoError()

    /**
     * Represents an IO error in Ditto.
     */
    public data class IoError internal constructor(public val reason: IoErrorReason) :
        DittoError()

    /**
     * Represents an IO error reason.
     */
    public sealed class IoErrorReason {
        /**
         * Represents that an IO file or directory that was to be created already exists.
         */
        public data class IoAlreadyExists(public val message: String) : IoErrorReason()

        /**
         * Represents that an IO file or directory did not exist.
         */
        public data class IoNotFound(public val message: String) : IoErrorReason()

        /**
         * Represents that an IO operation did not have permission to access the file
         * or directory.
         */
        public data class IoPermissionDenied(public val message: String) : IoErrorReason()

        /**
         * Represents that an IO operation failed.
         */
        public data class IoOperationFailed(public val message: String) : IoErrorReason()
    }

    /**
     * An error occurred in some way with the `Store`.
     */
    public data class StoreError internal constructor(public val reason: StoreErrorReason) :
        DittoError()

    /**
     * Represents an error that occurred with the storage system for Ditto.
     */
    public sealed class StoreErrorReason {
        /**
         * Denotes some form of generic error with the storage backend.
         */
        public data class BackendError(public val message: String) : StoreErrorReason()

        /**
         * Denotes an invalid operation to the underlying CRDT.
         */
        public data class CrdtError(public val message: String) : StoreErrorReason()

        /**
         * The document, represented as a CBOR map, had a key that was not a string.
         */
        public data class NonStringKeyInDocument(val key: ByteArray) : StoreErrorReason() {
            /**
             * The data-class `equals` would compare the `ByteArray` by reference. This override
             * compares contents instead, so two reasons with identical key bytes are equal.
             */
            override fun equals(other: Any?): Boolean {
                // Identity short-circuit; also covers comparing an instance with itself without
                // touching the array.
                if (this === other) return true
                // A null `other` yields a null class and so returns false. Requiring the exact
                // class means no other reason type can compare equal.
                if (this::class != other?.let { it::class }) return false

                // Safe after the class check above; the cast cannot fail here.
                other as NonStringKeyInDocument

                // `contentEquals` compares element by element. For example, keys [1, 2] and a
                // separate [1, 2] array are equal, while [1, 2] and [2, 1] are not.
                return key.contentEquals(other.key)
            }

            /**
             * Must stay consistent with `equals`. Hashing the contents means equal arrays in
             * different objects land in the same bucket of a `HashSet` or `HashMap`.
             */
            override fun hashCode(): Int {
                return key.contentHashCode()
            }
        }

        /**
         * Failed to initialize Ditto's directory, which is necessary for creating persisted data.
         */
        public data class FailedToInitializeDittoDirectory(val error: Throwable) : StoreErrorReason()

        /**
         * Attempting to decode a seemingly valid `Document`, but no `_id` was present.
         */
        public object NoIdPresentInDocument : StoreErrorReason()

        /**
         * The query's arguments did not validate.
         */
        public object QueryArgumentsInvalid : StoreErrorReason()

        /**
         * Attempting to register a query, but compilation of the query failed.
         */
        public data class QueryCompilationFailed(public val query: String) : StoreErrorReason()

        /**
         * An error occurred when attempting to decode cbor data into a `Counter`.
         */
        public data class FailedToDecodeCounter(val message: String) : StoreErrorReason()

        /**
         * An error occurred when attempting to decode bytes into a `Document`.
         */
        public data class FailedToDecodeData(val error: Exception?, val data: ByteArray) : StoreErrorReason() {
            /**
             * Overridden because `data` is a `ByteArray`, whose default equality is by reference.
             * `error` still uses its own `equals`.
             */
            override fun equals(other: Any?): Boolean {
                // Identity short-circuit before any field comparison.
                if (this === other) return true
                // Null or any other class returns false before the cast below.
                if (this::class != other?.let { it::class }) return false

                // Guaranteed to succeed after the exact-class check.
                other as FailedToDecodeData

                // Two null errors compare equal here. A null and a non-null error do not.
                if (error != other.error) return false
                // Compares bytes, not array identity. Two reasons with the same error and
                // equal-content arrays are therefore equal.
                if (!data.contentEquals(other.data)) return false

                // Reached only when both the error and the data bytes match.
                return true
            }

            /**
             * Must agree with `equals`: it combines the same two fields, with the array hashed by
             * contents.
             */
            override fun hashCode(): Int {
                // A null error contributes 0, mirroring how `equals` treats two null errors as
                // equal.
                var result = error?.hashCode() ?: 0
                // The usual 31-multiplier combination. With a null error and an empty array this
                // gives `31 * 0 + contentHashCode(empty)`. The field order matters for the
                // resulting value.
                result = 31 * result + data.contentHashCode()
                // Integer overflow in the multiplication simply wraps. That is acceptable for a
                // hash code.
                return result
            }
        }

        /**
         * Attempting to decode a `Document`, but no data was present.
         */
        public object DocumentNotFound : StoreErrorReason()

        /**
         * A Document's value, given the context of a path, could not be encoded into a valid type.
         */
        public data class FailedToEncodeValue(val value: Any?, val message: String) : StoreErrorReason()

        /**
         * The document could not be decoded as the Ditto internal representation was invalid.
         */
        public data class InvalidDocumentStructure(val cbor: ByteArray) : StoreErrorReason() {
            /**
             * Same reason as `NonStringKeyInDocument`: the `cbor` bytes must be compared by
             * content, not by array reference.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Rejects null and any other class, so the cast below cannot throw.
                if (this::class != other?.let { it::class }) return false

                // Safe after the exact-class check above.
                other as InvalidDocumentStructure

                // Equal when the two CBOR payloads hold the same bytes, even if they are distinct
                // arrays.
                return cbor.contentEquals(other.cbor)
            }

            /**
             * Hashes by contents to stay consistent with the content-based `equals`.
             */
            override fun hashCode(): Int {
                return cbor.contentHashCode()
            }
        }

        /**
         * The document could not be decoded, represents a generic error.
         */
        public data class FailedToDecodeDocument(val error: Throwable) : StoreErrorReason()

        /**
         * The value could not be decoded, represents a generic error.
         */
        public data class FailedToDecodeValue(val error: Throwable) : StoreErrorReason()

        /**
         * The document's data for the path provided could not be obtained.
         */
        public data class FailedToGetDocumentData(val path: String) : StoreErrorReason()

        /**
         * The document id's data for the path provided could not be obtained.
         */
        public data class FailedToGetDocumentIDData(val path: String) : StoreErrorReason()

        /**
         * The user requested a live query with an invalid ID as input.
         */
        public data class InvalidLiveQueryId(val id: Int) : StoreErrorReason()

        /**
         * The document could not be decoded due to an invalid CRDT type.
         */
        public data class InvalidCrdtType(val message: String) : StoreErrorReason()

        /**
         * The document could not be decoded due to an invalid value for the corresponding CRDT type.
         */
        public data class InvalidValueForCrdt(val message: String) : StoreErrorReason()

        /**
         * The attachment file failed to be copied--the source file's permissions
         * may have declined the read operation.
         */
        public data class AttachmentFilePermissionDenied(val message: String) : StoreErrorReason()

        /**
         * The attachment file failed to be copied--the source file did not exist.
         */
        public data class AttachmentFileNotFound(val message: String) : StoreErrorReason()

        /**
         * The attachment represented by the token provided was not found.
         */
        public data class AttachmentNotFound(val message: String) : StoreErrorReason()

        /**
         * The `AttachmentToken` provided was invalid.
         */
        public data class AttachmentTokenInvalid(val message: String) : StoreErrorReason()

        /**
         * The `Attachment` failed to be created.
         */
        public data class FailedToCreateAttachment(
            public val message: String,
        ) : StoreErrorReason()

        /**
         * The `Attachment` failed to be retrieved.
         */
        public data class FailedToFetchAttachment(
            public val message: String,
        ) : StoreErrorReason()

        /**
         * The target file for the attachment copy already exists.
         */
        public data class AttachmentCopyTargetAlreadyExists(val error: FileAlreadyExistsException) : StoreErrorReason()

        /**
         * The attachment data failed to be retrieved.
         */
        public data class AttachmentDataRetrievalError(val error: Exception) : StoreErrorReason()

        /**
         * The attachment file failed to be copied.
         */
        public data class AttachmentFileCopyError(val error: Exception) : StoreErrorReason()

        /**
         * The attachment failed to be copied.
         */
        public data class FailedToCopyAttachment(val error: IOException) : StoreErrorReason()

        /**
         * The provided document content failed to be encoded.
         */
        public data class DocumentContentEncodingFailed(val error: Exception?) : StoreErrorReason()

        /**
         * The query string was invalid and could not be converted to a valid query.
         */
        public data class QueryInvalid(val message: String) : StoreErrorReason()

        /**
         * The provided query string was valid and represents a feature that is not supported by Ditto yet.
         */
        public data class QueryNotSupported(val message: String) : StoreErrorReason()

        /**
         * The provided query string was valid, but an unexpected error occurred inside Ditto.
         */
        public data class QueryError(val message: String) : StoreErrorReason()
    }

    /**
     * An error occurred regarding `Presence`.
     */
    public data class PresenceError internal constructor(public val reason: PresenceErrorReason) :
        DittoError()

    /**
     * Represents a presence error reason.
     */
    public sealed class PresenceErrorReason {
        /**
         * Failed to decode JSON.
         */
        @Deprecated("This error is no longer thrown.")
        public data class JsonParsingError(public val message: String) : PresenceErrorReason()

        /**
         * Failed to Encode JSON.
         */
        public data class FailedToEncodeJson(public val error: Throwable) : PresenceErrorReason()

        /**
         * Failed to Decode JSON.
         */
        public data class FailedToDecodeJson(public val error: Throwable) : PresenceErrorReason()
    }

    /**
     * An error occurred regarding Ditto's transports.
     */
    public data class TransportError internal constructor(public val reason: TransportErrorReason) :
        DittoError()

    /**
     * Represents a transport error reason.
     */
    public sealed class TransportErrorReason {
        /**
         * The transport diagnostics data could not be decoded.
         */
        public data class FailedToDecodeTransportDiagnostics(public val error: Throwable) : TransportErrorReason()

        /**
         * The provided transport config is for the wrong platform.
         */
        public data class IncorrectPlatformTransportConfig(public val error: String) : TransportErrorReason()
    }

    /**
     * Represents a generic error that can occur.
     */
    public data class UnknownError internal constructor(public override val message: String) :
        DittoError()

    /**
     * Represents that the user tried to use an unsupported function.
     */
    public data class UnsupportedError internal constructor(public override val message: String) :
        DittoError()

    /**
     * Represents a validation error.
     */
    public data class ValidationError internal constructor(public val reason: ValidationErrorReason) :
        DittoError()

    /**
     * Represents a validation error reason.
     */
    public sealed class ValidationErrorReason {
        /**
         * Data is not valid CBOR.
         *
         * Message is specific to the implementation of the parser in use.
         */
        public data class InvalidCbor(public val message: String) : ValidationErrorReason()

        /**
         * Data is not valid JSON.
         *
         * Message is specific to the implementation of the parser in use.
         */
        public data class InvalidJson(public val message: String) : ValidationErrorReason()

        /**
         * The value is not compatible with JSON.
         */
        public data class NotJsonCompatible(val message: String) : ValidationErrorReason()

        /**
         *  A Document was decoded, but the value was not as a `Map<String,Any>`
         *  (i.e., the value was an array or string).
         */
        public object NotAMap : ValidationErrorReason()

        /**
         *  A required key for the structure of the datatype is missing.
         */
        public data class MissingKey(val keyName: String) : ValidationErrorReason()

        /**
         *  Nesting depth exceeded.
         */
        public object DepthLimitExceeded : ValidationErrorReason()

        /**
         *  Size limit exceeded.
         */
        public object SizeLimitExceeded : ValidationErrorReason()

        /**
         *  Unknown sync scope.
         */
        public data class UnknownSyncScope(val message: String) : ValidationErrorReason()

        /**
         *  Base64-encoded data is not valid
         */
        public data class Base64Invalid(val message: String) : ValidationErrorReason()

        /**
         *  Internal subsystem unavailable
         */
        public object InternalSubsystemUnavailable : ValidationErrorReason()
    }

    /**
     * Internal, so only SDK code can turn native error pointers into `DittoError` values.
     */
    internal companion object {
        /**
         * Converts the native error into an SDK error and frees the native error.
         */
        internal fun fromFfi(ffiError: CPointer<dittoffi_error>): DittoError {
            // The description is read before the native error is freed below. It must not be used
            // after `dittoffi_error_free`.
            val ffiErrorDescription = dittoffi_error_description(ffiError)
            // `toKString` copies the C string into a Kotlin `String`, so `description` stays
            // usable after the native error is freed.
            val description = ffiErrorDescription.toKString() ?: "No description given."
            // The code is read before the free as well. The order of these reads relative to
            // `dittoffi_error_free` matters.
            val errorCode = dittoffi_error_code(ffiError)

            // Several codes map to reasons that are singleton objects, such as
            // `QueryArgumentsInvalid`, `DocumentNotFound`, `NotAMap` and `SizeLimitExceeded`. For
            // those codes the native description is not carried into the SDK error.
            val sdkError = when (errorCode) {
                dittoffi.dittoffi_error_code.Base64Invalid -> DittoError.ValidationError(DittoError.ValidationErrorReason.Base64Invalid(description))
                dittoffi.dittoffi_error_code.Crdt -> DittoError.StoreError(DittoError.StoreErrorReason.CrdtError(description))
                dittoffi.dittoffi_error_code.DqlInvalidQueryArgs -> DittoError.StoreError(DittoError.StoreErrorReason.QueryArgumentsInvalid)
                // Query compilation failures become `QueryInvalid` with the description, not
                // `QueryCompilationFailed`.
                dittoffi.dittoffi_error_code.DqlQueryCompilation -> DittoError.StoreError(DittoError.StoreErrorReason.QueryInvalid(description))
                dittoffi.dittoffi_error_code.DqlUnsupported -> DittoError.StoreError(DittoError.StoreErrorReason.QueryNotSupported(description))
                // Internal failures are surfaced as `UnknownError`, not as the deprecated
                // `InternalError`.
                dittoffi.dittoffi_error_code.Internal -> DittoError.UnknownError(description)
                dittoffi.dittoffi_error_code.IoAlreadyExists -> DittoError.IoError(DittoError.IoErrorReason.IoAlreadyExists(description))
                dittoffi.dittoffi_error_code.IoNotFound -> DittoError.IoError(DittoError.IoErrorReason.IoNotFound(description))
                dittoffi.dittoffi_error_code.IoPermissionDenied -> DittoError.IoError(DittoError.IoErrorReason.IoPermissionDenied(description))
                dittoffi.dittoffi_error_code.IoOperationFailed -> DittoError.IoError(DittoError.IoErrorReason.IoOperationFailed(description))
                // This throws a `NotImplementedError` instead of returning. Because that is an
                // `Error` and not a `DittoError`, callers catching `DittoError` will not catch it.
                dittoffi.dittoffi_error_code.JsFloatingStoreOperation -> throw NotImplementedError("An operation is not implemented: ${"Internal inconsistency, Ditto Core returned an error solely meant for the JS SDK."}")
                // Raised when another user of the same working directory is detected while a
                // `Ditto` instance is being constructed.
                dittoffi.dittoffi_error_code.LockedDittoWorkingDirectory -> DittoError.LockedWorkingDirectoryError(description)
                // Database-level failures keep their description inside `BackendError`.
                dittoffi.dittoffi_error_code.StoreDatabase -> DittoError.StoreError(DittoError.StoreErrorReason.BackendError(description))
                dittoffi.dittoffi_error_code.StoreDocumentNotFound -> DittoError.StoreError(DittoError.StoreErrorReason.DocumentNotFound)
                dittoffi.dittoffi_error_code.StoreQuery -> DittoError.StoreError(DittoError.StoreErrorReason.QueryError(description))
                dittoffi.dittoffi_error_code.ValidationInvalidCbor -> DittoError.ValidationError(DittoError.ValidationErrorReason.InvalidCbor(description))
                dittoffi.dittoffi_error_code.ValidationInvalidJson -> DittoError.ValidationError(DittoError.ValidationErrorReason.InvalidJson(description))
                dittoffi.dittoffi_error_code.ValidationNotAMap -> DittoError.ValidationError(DittoError.ValidationErrorReason.NotAMap)
                dittoffi.dittoffi_error_code.ValidationSizeLimitExceeded -> DittoError.ValidationError(DittoError.ValidationErrorReason.SizeLimitExceeded)
                // The explicit `Unknown` code and the `else` branch produce the same result.
                dittoffi.dittoffi_error_code.Unknown -> DittoError.UnknownError(description)
                // `UnsupportedError` keeps the native description as its message.
                dittoffi.dittoffi_error_code.Unsupported -> DittoError.UnsupportedError(description)
                else -> DittoError.UnknownError(description)
            }

            // Runs only after the mapping has completed, so everything the SDK error needs has
            // already been copied out of native memory. The pointer must not be used after this
            // call.
            dittoffi_error_free(ffiError)

            // The returned error holds only Kotlin values, with no reference to the freed native
            // error.
            return sdkError
        }
    }
}
