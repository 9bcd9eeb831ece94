/*
 * Models one node of a disk usage tree decoded from a CBOR-style map, where directories carry
 * nested child nodes. Callers pass the decoded map to makeDiskUsageItem, which first runs the
 * recursive isValidMap check over the whole tree and only then builds items. The unchecked casts
 * during construction rely on that earlier validation having passed. Children are read only for
 * directory nodes, and other types get null childItems.
 */
package live.ditto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DiskUsageItem(
    @JvmField @SerialName("fs_type") public val type: FileSystemType,
    @JvmField @SerialName("path") public val path: String,
    @JvmField @SerialName("size_in_bytes")  public val sizeInBytes: Int,
    @JvmField @SerialName("children") public val childItems: List<DiskUsageItem>?
) {
    public companion object {
        private const val typeKey = "fs_type"
        private const val pathKey = "path"
        private const val sizeKey = "size_in_bytes"
        private const val childrenKey = "children"


        /**
         * Holds each enum entry's string form, and the map's type string is uppercased before it
         * is looked up here.
         */
        private val validTypes = FileSystemType.entries.map { it.toString() }

        // Checks the map's keys and value types, recursing into any children.
        @JvmStatic
        fun isValidMap(cborMap: Map<*, *>): Boolean {
            val type = cborMap[typeKey] as? String ?: return false
            if (!validTypes.contains(type.uppercase())) return false

            cborMap[pathKey] as? String ?: return false

            val size = cborMap[sizeKey] as? Int ?: return false
            if (size < 0) return false

            // A missing children entry, or one that is not a list, ends the check as valid, while
            // each listed element must be a map that itself validates.
            val children = cborMap[childrenKey] as? List<Any> ?: return true
            children.forEach {
                val childMap = it as? Map<*, *> ?: return false
                val result = isValidMap(childMap)
                if (!result) return false
            }

            return true
        }

        @Throws(Exception::class)
        internal fun makeDiskUsageItem(cborMap: Map<*, *>): DiskUsageItem {
            if (!isValidMap(cborMap)) {
                throw Exception("Invalid disk usage map")
            }

            val type = FileSystemType.valueOf(cborMap["fs_type"].toString().uppercase())
            // A non-directory node with a children list still gets null here, while a directory
            // with no children list gets an empty list.
            val children = if (type == FileSystemType.DIRECTORY) {
                val childrenList = mutableListOf<DiskUsageItem>()
                (cborMap[childrenKey] as? List<*>)?.forEach {
                    val childMap = it as Map<*, *>
                    val child = makeDiskUsageItem(childMap)
                    childrenList.add(child)
                }
                childrenList
            } else {
                null
            }

            return DiskUsageItem(
                type = type,
                path = cborMap[pathKey] as String,
                sizeInBytes = cborMap[sizeKey] as Int,
                childItems = children
            )
        }
    }
}
