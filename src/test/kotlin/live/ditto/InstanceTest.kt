/*
 * Tests the lifecycle of an instance: construction with each identity, locking of the working
 * directory, instance information and closing. It also covers licence tokens, sync start,
 * transport configuration and transport conditions, small peer info, and the experimental fallible
 * constructor and panic bridging. `deps` roots each instance in a named subdirectory of the
 * temporary directory, so two instances built with the same name contend for one directory.
 */
package live.ditto

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import live.ditto.java.DefaultJavaDittoDependencies
import live.ditto.transports.DittoTransportConfig
import org.junit.jupiter.api.io.TempDir

class InstanceTest {
    @TempDir
    lateinit var dir: File

    /**
     * The same name gives the same directory, which is how the tests provoke lock conflicts.
     */
    private fun deps(name: String = "a") = DefaultJavaDittoDependencies(File(dir, name))

    /**
     * Ignores both authentication events. It exists only because the `OnlineWithAuthentication`
     * identity needs a callback.
     */
    private val auth = object : DittoAuthenticationCallback {
        override fun authenticationRequired(authenticator: DittoAuthenticator) {}
        override fun authenticationExpiringSoon(authenticator: DittoAuthenticator, secondsRemaining: Long) {}
    }

    /**
     * Builds a fresh list on each call, one entry per identity kind.
     */
    private fun identities() = listOf(
        DittoIdentity.OfflinePlayground(),
        DittoIdentity.OnlinePlayground("app-1"),
        DittoIdentity.OnlineWithAuthentication("app-2", auth),
    )

    @Test
    fun createWithEachIdentityOnBothClasses() {
        // Each identity gets the subdirectory named by its index, so the runs do not collide.
        identities().forEachIndexed { i, identity ->
            val siteId = Ditto(deps("$i"), identity).use { ditto ->
                assertEquals((identity as? DittoIdentity.OnlinePlayground)?.appId
                    ?: (identity as? DittoIdentity.OnlineWithAuthentication)?.appId ?: "", ditto.appId)
                // A second instance on a directory that is still open throws
                // `IllegalStateException`.
                assertFailsWith<IllegalStateException> { Ditto(deps("$i"), identity) }
                ditto.siteId
            }
            // Reopening the same directory after close yields the same `siteId`, so the site id is
            // kept in the directory.
            Ditto(deps("$i"), identity).use { assertEquals(siteId, it.siteId) }
        }
        // `live.ditto.java.Ditto` follows the same locking rule and reports its own `VERSION`.
        live.ditto.java.Ditto(deps("java")).use { ditto ->
            assertEquals(live.ditto.java.Ditto.VERSION, ditto.sdkVersion)
            assertFailsWith<IllegalStateException> { live.ditto.java.Ditto(deps("java")) }
        }
    }

    @Test
    fun instanceInfo() = Ditto(deps()).use { ditto ->
        assertTrue(ditto.siteId.signum() > 0)
        assertEquals(Ditto.VERSION, ditto.sdkVersion)
        // The persistence directory is `ditto` inside the dependency directory, and it exists
        // after construction.
        assertEquals(File(dir, "a/ditto").path, ditto.persistenceDirectory)
        assertTrue(File(ditto.persistenceDirectory).isDirectory)
        // The device name is kept even though `startSync` fails with `ActivationError` on this
        // unactivated instance.
        ditto.deviceName = "bench phone"
        assertFailsWith<DittoError.ActivationError> { ditto.startSync() }
        assertEquals("bench phone", ditto.deviceName)
        assertFalse(ditto.activated)
        assertFalse(ditto.isSyncActive)
    }

    @Test
    fun closeTwiceThenUse() {
        val ditto = Ditto(deps())
        // `close` may be called twice. Afterwards `startSync`, `updateAppBackgroundForeground` and
        // setting `transportConfig` do nothing visible, while reading `transportConfig`, setting a
        // licence token or reading `smallPeerInfo` throw `FatalError`.
        ditto.close()
        ditto.close()
        assertFalse(ditto.activated)
        assertFalse(ditto.isSyncActive)
        assertEquals(0, ditto.transportDiagnostics.transports.size)
        ditto.startSync()
        ditto.updateAppBackgroundForeground(false)
        ditto.transportConfig = DittoTransportConfig()
        assertFailsWith<DittoError.FatalError> { ditto.transportConfig }
        assertFailsWith<DittoError.FatalError> { ditto.setOfflineOnlyLicenseToken("t") }
        assertFailsWith<DittoError.FatalError> { ditto.smallPeerInfo.isEnabled }
        // A new instance can open the same directory, showing that close released the lock.
        Ditto(deps()).close()
    }

    @Test
    fun licenceTokenRefused() {
        Ditto(deps()).use { ditto ->
            val e = assertFailsWith<DittoError.ActivationError> { ditto.setOfflineOnlyLicenseToken("any token") }
            assertIs<DittoError.ActivationErrorReason.LicenseTokenVerificationFailed>(e.reason)
            assertFalse(ditto.activated)
        }
        Ditto(deps("b"), DittoIdentity.OnlinePlayground("app")).use { ditto ->
            val e = assertFailsWith<RuntimeException> { ditto.setOfflineOnlyLicenseToken("any token") }
            assertTrue(e.message!!.startsWith("Offline license tokens should only be used"))
        }
    }

    @Test
    fun startSyncRefusedWhileNotActivated() = Ditto(deps(), DittoIdentity.OnlineWithAuthentication("app-2", auth)).use { ditto ->
        val e = assertFailsWith<DittoError.ActivationError> { ditto.startSync() }
        assertIs<DittoError.ActivationErrorReason.NotActivatedError>(e.reason)
        assertFalse(ditto.isSyncActive)
        ditto.stopSync()
    }

    @Test
    fun transportConfigOnBothClasses() {
        // Enables all peer-to-peer transports, then overrides only the Bluetooth LE outgoing
        // limit, setting it to 3.
        val config = DittoTransportConfig {
            enableAllPeerToPeer()
            peerToPeer.bluetoothLe.maxOutgoing = 3
        }
        Ditto(deps()).use { ditto ->
            assertEquals(DittoTransportConfig(), ditto.transportConfig)
            ditto.transportConfig = config
            assertEquals(config, ditto.transportConfig)
            // `updateTransportConfig` edits the current config, and `withChanges` builds the same
            // change on a copy.
            ditto.updateTransportConfig { peerToPeer.lan.enabled = false }
            assertEquals(config.withChanges { peerToPeer.lan.enabled = false }, ditto.transportConfig)
        }
        live.ditto.java.Ditto(deps("java")).use { ditto ->
            assertEquals(DittoTransportConfig(), ditto.transportConfig)
            ditto.transportConfig = config
            assertEquals(config, ditto.transportConfig)
        }
    }

    @Test
    fun transportConditionsFollowForeground() = Ditto(deps()).use { ditto ->
        val events = LinkedBlockingQueue<Pair<DittoTransportCondition, DittoConditionSource>>()
        ditto.callback = DittoTransportConditionChangedCallback { condition, source -> events += condition to source }
        // Only the first three events are taken. The toggles before LAN is enabled and the
        // repeated `false` must add nothing, or the first events would differ. Backgrounding with
        // LAN on yields `AppInBackground`/Tcp, and the later changes yield `Ok` for Bluetooth and
        // then Tcp.
        assertFailsWith<DittoError.ActivationError> { ditto.startSync() }
        ditto.refreshPermissions()
        ditto.updateAppBackgroundForeground(false)
        ditto.updateAppBackgroundForeground(true)
        ditto.updateTransportConfig { peerToPeer.lan.enabled = true }
        ditto.updateAppBackgroundForeground(false)
        ditto.updateAppBackgroundForeground(false)
        ditto.updateTransportConfig { peerToPeer.bluetoothLe.enabled = true }
        ditto.updateAppBackgroundForeground(true)
        // `poll` gives null on timeout, so a missing event shows up as a null in the compared
        // list.
        val got = List(3) { events.poll(5, TimeUnit.SECONDS) }
        assertEquals(
            listOf(
                DittoTransportCondition.AppInBackground to DittoConditionSource.Tcp,
                DittoTransportCondition.Ok to DittoConditionSource.Bluetooth,
                DittoTransportCondition.Ok to DittoConditionSource.Tcp,
            ),
            got,
        )
    }

    @Test
    fun transportDiagnosticsAreEmpty() = Ditto(deps()).use { assertEquals(0, it.transportDiagnostics.transports.size) }

    @Test
    fun smallPeerInfo() = Ditto(deps()).use { ditto ->
        val info = ditto.smallPeerInfo
        // The defaults are disabled, `LocalPeerOnly` and empty metadata, and each setter reads
        // back the set value.
        assertFalse(info.isEnabled)
        assertEquals(DittoSmallPeerInfoSyncScope.LocalPeerOnly, info.syncScope)
        assertEquals(emptyMap(), info.metadata)
        info.isEnabled = true
        info.syncScope = DittoSmallPeerInfoSyncScope.BigPeerOnly
        info.metadata = mapOf("room" to "lab")
        assertTrue(info.isEnabled)
        assertEquals(DittoSmallPeerInfoSyncScope.BigPeerOnly, info.syncScope)
        assertEquals(mapOf("room" to "lab"), info.metadata)
        val nested = """{"room":"lab","tags":["a","b"]}"""
        // Metadata accepts nested JSON with a list. A top-level array, a 5000-character value or
        // objects nested three deep are rejected with the matching reason. Rejected values leave
        // the last accepted JSON in place.
        info.metadataJsonString = nested
        fun reason(json: String) = assertFailsWith<DittoError.ValidationError> { info.metadataJsonString = json }.reason
        assertEquals(DittoError.ValidationErrorReason.NotAMap, reason("[]"))
        assertEquals(DittoError.ValidationErrorReason.SizeLimitExceeded, reason("""{"k":"${"x".repeat(5000)}"}"""))
        assertEquals(DittoError.ValidationErrorReason.DepthLimitExceeded, reason("""{"a":{"b":{"c":1}}}"""))
        assertEquals(nested, info.metadataJsonString)
    }

    @Test
    fun garbageCollectionAndDisableSyncWithV3() = Ditto(deps()).use { ditto ->
        ditto.runGarbageCollection()
        ditto.disableSyncWithV3()
    }

    @Test
    fun constructDittoFallibleOnLockedDirectory() {
        Ditto(deps()).use {
            // While another instance holds the directory, the fallible constructor throws
            // `LockedWorkingDirectoryError` rather than `IllegalStateException`. Once the lock is
            // released it succeeds.
            assertFailsWith<DittoError.LockedWorkingDirectoryError> { DittoExperimental.constructDittoFallible(deps()) }
        }
        DittoExperimental.constructDittoFallible(deps()).close()
    }

    @Test
    fun triggerTestPanic() {
        // Without bridging, the panic surfaces as an `Error`. While a bridging-enabled instance is
        // open, it becomes a `DittoPanicException` carrying the native message and stack trace.
        // After that instance closes, it is an `Error` again.
        assertFailsWith<Error> { DittoExperimental.triggerTestPanic() }
        DittoExperimental.constructDittoFallible(deps(), coreExceptionBridgingEnabled = true).use {
            val e = assertFailsWith<DittoExperimental.DittoPanicException> { DittoExperimental.triggerTestPanic() }
            assertTrue(e.nativeCrashMessage.contains("panic"))
            assertTrue(e.nativeCrashStackTrace.isNotEmpty())
        }
        assertFailsWith<Error> { DittoExperimental.triggerTestPanic() }
    }
}
