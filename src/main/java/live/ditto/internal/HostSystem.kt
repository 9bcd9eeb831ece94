/*
 * Reads facts about the host JVM from a Properties object, which defaults to the system
 * properties: the OS family, the CPU architecture, the host name, a platform triple built from
 * those, and a scratch directory. At construction it scans the current call stack for JUnit frames
 * and sets isTesting when it finds one. The OS checks are lazy, so each is read once on first
 * access.
 */
package live.ditto.internal

import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Properties

internal class HostSystem @JvmOverloads constructor(val properties: Properties = System.getProperties()) {
    var isTesting: Boolean = false

    init {
        // Any frame whose class name starts with "org.junit." marks this instance as running under
        // tests.
        Thread.currentThread().stackTrace.forEach {
            if (it.className.startsWith("org.junit.")) {
                isTesting = true
                return@forEach
            }
        }

    }

    val isMacOS: Boolean by lazy { properties.getProperty("os.name").contains("mac", ignoreCase = true) }
    val isLinux: Boolean by lazy { properties.getProperty("os.name").contains("linux", ignoreCase = true) }
    val isAndroid: Boolean by lazy { properties.getProperty("java.vendor").contains("android", ignoreCase = true) }

    fun printProperties() {
        properties.list(System.out)
    }

    fun arch(): String {
        return properties.getProperty("os.arch")
    }

    fun getHostName(): String{
        return try {
            val localHost = InetAddress.getLocalHost()
            localHost.hostName
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            "Unknown"
        }
    }

    /**
     * Example: os.arch "aarch64" on macOS gives "aarch64-apple-darwin". Windows and other systems
     * give null.
     */
    fun systemArchitectureTriple(): String?{
        return if (isMacOS){
            "${arch()}-apple-darwin"
        } else if (isLinux){
            "${arch()}-unknown-linux-gnu"
        } else {
            null
        }
    }

    fun tempDirectory(): File {
        // This reads the JVM system property, not the injected properties. A null path leaves the
        // parent null, so the directory resolves against the working directory.
        val tempDirPath = System.getProperty("java.io.tmpdir")
        val tempDir = tempDirPath?.let { File(it) }
        File(tempDir, "dittoffiJNI").let {
            if (it.exists().not()) {
                it.mkdirs()
            }
            return it
        }
    }
}
