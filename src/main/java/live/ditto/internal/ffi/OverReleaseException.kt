package live.ditto.internal.ffi

/**
 * Exception which is thrown if a reference counted object is [ArcClosable.release]d
 *  without first having been [ArcClosable.retain]ed.
 */
internal class OverReleaseException :
    Exception("Attempted to release an object that hasn't been retained")
