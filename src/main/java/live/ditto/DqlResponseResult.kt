package live.ditto

import dittoffi.dittoffi_result_dittoffi_query_result_ptr

/**
 * Error is checked before success, so a handle carrying both is always reported as a failure.
 */
internal class DqlResponseResult {
    companion object {
        fun fromNative(resultHandle: dittoffi_result_dittoffi_query_result_ptr): Result<DittoQueryResult> {
            val error = resultHandle.error

            if (error != null) {
                // Map the FFI error to its [DittoError] variant so that the error domain, error codes
                // and, where applicable, context are kept
                val dittoError = DittoError.fromFfi(
                    error
                )

                return Result.failure(dittoError)
            }

            val success = resultHandle.success

            // A handle with neither an error nor a success value is reported as UnknownError
            // rather than building a result from null.
            if (success == null) {
                return Result.failure(
                    DittoError.UnknownError("dittoffi_result_dittoffi_query_result_ptr had neither an error nor a success value!")
                )
            }

            val queryResult = DittoQueryResult(ffiDqlResponse = success)
            return Result.success(queryResult)

        }
    }
}
