/*
 * Thin JVM file helpers for the internal package; nearly all just forward to java.io.File or
 * kotlin.io, and writeConsumingStream is the only one with logic of its own.
 */
package live.ditto.internal

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.readLines
import kotlin.io.resolve
import kotlin.io.writeBytes
import kotlin.io.writeText

/**
 * Explicit kotlin.io imports outrank same-package declarations, so these bodies call the library
 * functions instead of themselves.
 */
internal fun File.resolve(relative: String): File {
    return resolve(relative)
}

internal fun File.readBytes(): ByteArray {
    return readBytes()
}

internal fun File.readLines(): List<String> {
    return readLines()
}

internal fun File.writeBytes(bytes: ByteArray) {
    writeBytes(bytes)
}

internal fun File.writeText(text: String) {
    writeText(text)
}

/**
 * Both streams close even if copying throws, and any existing file content is overwritten.
 */
internal fun File.writeConsumingStream(stream: InputStream) {
    stream.use {
        FileOutputStream(this).use {
            stream.copyTo(it)
        }
    }
}

internal fun File.inputStream(): FileInputStream = FileInputStream(this)

internal fun File.copyTo(dest: File) = copyTo(dest)

/**
 * Java getters and member functions take precedence over extensions, so these reach java.io.File
 * directly.
 */
internal val File.parentFile: File? get() = parentFile

internal val File.path: String get() = path

internal val File.absolutePath: String get() = absolutePath

internal val File.length: Long get() = length()

/** @see File.mkdirs() */
internal fun File.mkdirs(): Boolean {
    return mkdirs()
}

/** @see File.delete() */
internal fun File.delete(): Boolean {
    return delete()
}

/** @see File.deleteRecursively() */
internal fun File.deleteRecursively(): Boolean {
    return deleteRecursively()
}

/** @see File.createNewFile() */
internal fun File.createNewFile(): Boolean {
    return createNewFile()
}

/**
 * @see File.separator
 */
internal val fileSeparator: String get() = File.separator

/**
 * @see File.createTempFile
 */
internal fun createTemporaryFile(prefix: String, suffix: String?): File {
    // A null suffix becomes ".tmp", and a prefix under three characters throws
    // IllegalArgumentException.
    return File.createTempFile(prefix, suffix)
}
