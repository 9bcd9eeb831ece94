/*
 * Declares the JVM dependency contract by restating both DittoDependencies directory operations.
 */
package live.ditto.java

import live.ditto.DittoDependencies

interface JavaDittoDependencies : DittoDependencies {
    override fun persistenceDirectory(): String

    override fun ensureDirectoryExists(path: String)
}
