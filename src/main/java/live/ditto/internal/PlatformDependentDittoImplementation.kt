/*
 * Keeps the Ditto instance and its dependencies for JVM-specific behaviour. Init and close do
 * nothing, and the device name is the local host name.
 */
package live.ditto.internal

import java.io.Closeable
import java.net.InetAddress
import java.net.UnknownHostException

import live.ditto.Ditto
import live.ditto.DittoDependencies

/**
 * JVM or Android target specific implementation of methods in [Ditto]
 */
class PlatformDependentDittoImplementation constructor(
    private val ditto: Ditto,
    private val dependencies: DittoDependencies
) : Closeable {

    fun init() {}

    override fun close() {
    }

    fun getDeviceName(): String {
        return try {
            val localHost = InetAddress.getLocalHost()
            localHost.hostName
        } catch (e: UnknownHostException) {
            "n/a"
        }
    }
}
