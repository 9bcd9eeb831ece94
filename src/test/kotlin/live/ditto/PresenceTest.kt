/*
 * Checks presence observation on a single instance with no peers. It covers the graph sent to
 * lambda and interface observers, the connection request handler property, and the legacy V1 and
 * V2 peer observers that deliver lists and JSON. Observers push into blocking queues that the
 * tests drain with a five-second timeout. Updates can repeat, so nextNaming skips items until one
 * shows the expected device name. Renaming goes through startSync, which fails activation yet
 * applies the name, and the renamed device then shows up in fresh updates.
 */
package live.ditto

import live.ditto.java.DefaultJavaDittoDependencies
import live.ditto.serialization.decodeValueFromJSON
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
@OptIn(ExperimentalUnsignedTypes::class)
class PresenceTest {
    @TempDir
    lateinit var dir: File

    private fun ditto() = Ditto(DefaultJavaDittoDependencies(dir))

    /**
     * Fails the test if nothing arrives within five seconds; otherwise returns the item as
     * non-null.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = assertNotNull(poll(5, TimeUnit.SECONDS))

    /** Takes items until one mentions [device]. */
    private fun <T> LinkedBlockingQueue<T>.nextNaming(device: String, name: (T) -> String = { it.toString() }): T {
        // The loop stops either at a match or at the five-second timeout inside next, so a queue
        // that never names the device fails the test instead of hanging.
        while (true) next().let { if (device in name(it)) return it }
    }

    /** Names the device through startSync, which refuses to sync but sets the name first. */
    private fun Ditto.rename(name: String) {
        deviceName = name
        assertFailsWith<DittoError.ActivationError> { startSync() }
    }

    @Test
    fun observeGraph() {
        ditto().use { ditto ->
            ditto.rename("Laptop")
            val graphs = LinkedBlockingQueue<DittoPresenceGraph>()
            val observer = ditto.presence.observe { graphs.add(it) }
            val graph = graphs.next()
            val local = graph.localPeer
            assertEquals("Laptop", local.deviceName)
            assertEquals(ditto.siteId, local.address.siteId)
            // peerKeyString is "pk" followed by the URL-safe, unpadded Base64 of the raw peer key
            // bytes.
            assertEquals("pk" + Base64.getUrlEncoder().withoutPadding().encodeToString(local.peerKey.asByteArray()), local.peerKeyString)
            assertTrue(graph.remotePeers.isEmpty() && local.connections.isEmpty() && !local.isConnectedToDittoCloud)
            // The graph survives a JSON round trip unchanged.
            assertEquals(graph, decodeValueFromJSON(graph.json(), DittoPresenceGraph.serializer()))

            val viaCallback = LinkedBlockingQueue<DittoPresenceGraph>()
            val observer2 = ditto.presence.observe(object : DittoPresenceObserverCallback {
                override fun update(peers: DittoPresenceGraph) {
                    viaCallback.add(peers)
                }
            })
            // A newly registered observer first receives the current graph, equal to the one the
            // first observer saw.
            assertEquals(graph, viaCallback.next())
            ditto.rename("Tablet")
            val byName = { g: DittoPresenceGraph -> g.localPeer.deviceName }
            // Only the device name differs after the rename; every other field of the local peer
            // stays equal.
            assertEquals(local.copy(deviceName = "Tablet"), graphs.nextNaming("Tablet", byName).localPeer)
            viaCallback.nextNaming("Tablet", byName)

            observer.close()
            ditto.rename("Phone")
            viaCallback.nextNaming("Phone", byName)
            // After the first observer is closed, no graph naming "Phone" is left in its queue,
            // while the still-open second observer did get one.
            assertFalse(graphs.any { it.localPeer.deviceName == "Phone" })
            observer2.close()
        }
    }

    @Test
    fun connectionRequestHandler() {
        ditto().use { ditto ->
            ditto.presence.connectionRequestHandler = DittoConnectionRequestHandlerCallback { DittoConnectionRequestAuthorization.Allow }
            // Replacing the handler and then assigning null leaves no handler installed.
            ditto.presence.connectionRequestHandler = DittoConnectionRequestHandlerCallback { DittoConnectionRequestAuthorization.Deny }
            ditto.presence.connectionRequestHandler = null
            assertNull(ditto.presence.connectionRequestHandler)
        }
    }

    @Test
    fun legacyPeerObservers() {
        ditto().use { ditto ->
            ditto.rename("Laptop")
            val v1 = LinkedBlockingQueue<List<DittoRemotePeer>>()
            val o1 = ditto.observePeers { v1.add(it) }
            // With no remote peers, the V1 observer's first delivery is an empty list; both V1
            // registrations feed the same queue.
            assertEquals(emptyList(), v1.next())
            val o1b = ditto.observePeers(object : DittoPeersObserverV1Callback {
                override fun update(peers: List<DittoRemotePeer>) {
                    v1.add(peers)
                }
            })
            assertEquals(emptyList(), v1.next())

            val v2 = LinkedBlockingQueue<String>()
            val o2 = ditto.observePeersV2 { v2.add(it) }
            val json = v2.next()
            // The V2 parser yields no remote peers, yet the raw JSON's remotePeers holds exactly
            // one entry: the local device itself, matched by networkId, site id and name.
            assertEquals(emptyList(), DittoPeerV2Parser.parseJSON(json))
            val peers = decodeValueFromJSON(json, DittoRemotePeerV2JsonDTO.serializer())
            val self = peers.remotePeers.single()
            assertEquals(peers.localPeer, self.networkId)
            assertEquals(ditto.siteId.toString() to "Laptop", self.siteId to self.deviceName)
            val v2b = LinkedBlockingQueue<String>()
            val o2b = ditto.observePeersV2(object : DittoPeersObserverV2Callback {
                override fun update(json: String) {
                    v2b.add(json)
                }
            })
            v2b.next()
            ditto.rename("Phone")
            // The name is searched with its quotes so it matches a JSON string value.
            assertEquals(emptyList(), DittoPeerV2Parser.parseJSON(v2b.nextNaming("\"Phone\"")))
            v2.nextNaming("\"Phone\"")
            listOf(o1, o1b, o2, o2b).forEach { it.close() }
        }
    }
}
