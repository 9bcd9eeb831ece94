/*
 * Kinds of file system entry, serialized under the capitalized names set by SerialName.
 */
package live.ditto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FileSystemType {
    @SerialName("Directory")
    DIRECTORY,

    @SerialName("File")
    FILE,

    @SerialName("Symlink")
    SYMLINK,
}
