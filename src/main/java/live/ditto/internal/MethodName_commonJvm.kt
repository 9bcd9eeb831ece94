package live.ditto.internal

/**
 * Frame 0 is this function itself, so frame 1 is the method to report.
 */
internal actual fun getMethodName(): String {
    // index 1 is the caller of this function
    val ste = Throwable().stackTrace.run { get(1) }
    return ste.methodName
}
