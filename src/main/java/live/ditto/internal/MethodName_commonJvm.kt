package live.ditto.internal

/**
 * Frame 0 is this function itself, so frame 1 is the method to report, unless it is a generated
 * default-argument helper, whose own caller is reported instead.
 */
internal fun getMethodName(): String {
    // index 1 is the caller of this function
    val ste = Throwable().stackTrace.run { get(1).takeUnless { it.methodName.endsWith("\$default") } ?: get(2) }
    return ste.methodName
}

/**
 * The name of the calling method. Frame 0 is this getter, so frame 1 is the caller.
 */
internal val methodName: String
    @JvmName("methodName") get() = Throwable().stackTrace[1].methodName
