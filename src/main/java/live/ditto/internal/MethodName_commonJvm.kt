package live.ditto.internal

/**
 * Frame 0 is this function itself, so frame 1 is the method to report.
 */
internal fun getMethodName(): String {
    // index 1 is the caller of this function
    val ste = Throwable().stackTrace.run { get(1) }
    return ste.methodName
}

/**
 * The name of the calling method. Frame 0 is this getter, so frame 1 is the caller.
 */
internal val methodName: String
    @JvmName("methodName") get() = Throwable().stackTrace[1].methodName
