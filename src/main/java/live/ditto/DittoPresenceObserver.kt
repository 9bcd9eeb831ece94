/*
 * Presence observer handles are Closeable, so use or try-with-resources can close them.
 */
package live.ditto

import java.io.Closeable

interface DittoPresenceObserver: Closeable
