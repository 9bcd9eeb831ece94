package live.ditto.internal

import java.io.File

/** The path of [file]. */
internal fun getPath(file: File): String = file.path
