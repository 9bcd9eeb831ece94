/*
 * Abstracts where persisted data lives and how its directory gets created.
 */
package live.ditto

interface DittoDependencies {
  fun persistenceDirectory(): String

  fun ensureDirectoryExists(path: String)
}
