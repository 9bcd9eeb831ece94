/*
 * Holds a throwable and rethrows it unchanged from throwError. The Nothing return type lets
 * callers use the call as an expression.
 */
package live.ditto

private class ObserverErrorThrower(private val e: Throwable) {
    fun throwError(): Nothing {
        throw e
    }
}
