package live.ditto

import dittoffi.dittoffi_ditto_trigger_test_panic

/**
 * Experimental APIs that are not fully tested or finalized but may be useful
 * in reproducing bugs or developing new features.
 *
 * APIs in this class are experimental and may change, or be removed at any time. No usage
 * of the APIs inside this class should be considered stable, and should only be used
 * for troubleshooting.
 */
public class DittoExperimental {

    /**
     * JvmStatic lets Java callers use DittoExperimental.method() without going through Companion.
     */
    public companion object {
        /**
         * Exception constructor the will construct a Ditto instance without catching fatal exceptions thrown
         * by the kotlin API.
         * Note: This should not be used in production as this API can introduce crashes.
         * This method is only to be used to validate bugs that may be encountered in the wild.
         */
        @JvmStatic
        @JvmOverloads
        @Throws(DittoError::class)
        public fun constructDittoFallible(
            dependencies: DittoDependencies,
            identity: DittoIdentity = DittoIdentity.OfflinePlayground(),
            coreExceptionBridgingEnabled : Boolean = false
        ): Ditto {
            // Allow ditto construction to throw if needed. No catching of exception in this method.
            // Nothing is caught here, so any exception from the constructor reaches the caller
            // unchanged.
            return Ditto(dependencies,identity,dependencies.persistenceDirectory(), coreExceptionBridgingEnabled)
        }

        /**
         * Trigger Ditto core to cause a native crash, i.e. a segmentation fault / access violation exception.
         *
         * Very unsafe method, this will surely crash you app.
         */
        @JvmStatic
        public fun triggerTestPanic() {
            // This call is not expected to return; the native side crashes the process.
            dittoffi_ditto_trigger_test_panic()
        }
    }

    /**
     * The exception message joins the crash message and the stack trace with a newline, so message
     * alone carries both.
     */
    public class DittoPanicException(
        public val nativeCrashMessage: String,
        public val nativeCrashStackTrace: String
    ) : RuntimeException("$nativeCrashMessage\n$nativeCrashStackTrace")
}
