/*
 * Creates a temporary file and stores it in the shared Ref before copying the input stream into
 * it. Because the Ref is set first, the caller can reach the file even if the copy fails.
 */
package live.ditto

import java.io.File
import java.io.InputStream
import kotlin.jvm.internal.Ref
import live.ditto.internal.createTemporaryFile
import live.ditto.internal.writeConsumingStream

private class TempAttachmentWriter(
    private val tempFile: Ref.ObjectRef<File?>,
    private val inputStream: InputStream,
) {
    fun write() {
        // Create a temporary file
        tempFile.element = createTemporaryFile("ditto_temp_attachment", null)

        (tempFile.element as File).writeConsumingStream(inputStream)
    }
}
