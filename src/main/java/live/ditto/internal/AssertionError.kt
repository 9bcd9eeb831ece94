/*
 * Error thrown by the internal assert helpers when a check fails.
 */
package live.ditto.internal

internal class AssertionError(message: String) : Error(message)
