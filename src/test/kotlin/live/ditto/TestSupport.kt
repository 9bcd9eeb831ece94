package live.ditto

import live.ditto.java.DefaultJavaDittoDependencies
import java.io.File

/** Runs [block] on a new instance kept in [dir], closing the instance afterwards. */
internal fun <T> withDitto(dir: File, block: (Ditto) -> T): T = Ditto(DefaultJavaDittoDependencies(dir)).use(block)
