/*
 * Builds the persistence path under the given base directory and creates directories on demand,
 * turning a SecurityException during creation into a Ditto store error.
 */
package live.ditto.java

import java.io.File

import live.ditto.DittoError

data class DefaultJavaDittoDependencies(private val filesDir: File) : JavaDittoDependencies {
    override fun persistenceDirectory(): String {
        val dir = File(filesDir, "ditto")
        // mkdirs returns false when the directory already exists, and the result is not checked.
        dir.mkdirs()
        return dir.path
    }

    override fun ensureDirectoryExists(path: String) {
        val file = File(path)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: SecurityException) {
                throw DittoError.StoreError(DittoError.StoreErrorReason.FailedToInitializeDittoDirectory(e))
            }
        }
    }
}
