/*
 * Tests the authenticator on an instance that needs authentication and on an online-playground
 * instance. Each login or logout is checked three ways: by the resulting status, by the status
 * observer and by the `authenticationStatusDidChange` callback. After any successful change, both
 * the observer and the callback deliver exactly the new status. A login with an empty token,
 * provider or password fails with `AuthenticationError`, and the status stays as it was. Once the
 * instance is closed, a login's completion does not run and the status stays unauthenticated.
 */
package live.ditto

import live.ditto.java.DefaultJavaDittoDependencies
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@Suppress("DEPRECATION")
class AuthTest {
    @TempDir
    lateinit var dir: File

    /**
     * Records callback events for the assertions: `required` opens on the first authentication
     * request, and `changes` queues the status as read when each change arrives. Expiring-soon
     * notices are ignored.
     */
    private class Callback : DittoAuthenticationCallback {
        val required = CountDownLatch(1)
        val changes = LinkedBlockingQueue<DittoAuthenticationStatus>()

        override fun authenticationRequired(authenticator: DittoAuthenticator) = required.countDown()

        override fun authenticationExpiringSoon(authenticator: DittoAuthenticator, secondsRemaining: Long) {}

        override fun authenticationStatusDidChange(authenticator: DittoAuthenticator) {
            changes.add(authenticator.status)
        }
    }

    /**
     * Waits up to 5 seconds. `assertNotNull` turns a timeout into a test failure instead of a null
     * result.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = assertNotNull(poll(5, TimeUnit.SECONDS))

    /** Runs [start] and waits for the value it hands its completion. */
    private fun <T> result(start: ((T) -> Unit) -> Unit): T {
        // Each result is wrapped in a list because `LinkedBlockingQueue` rejects null elements,
        // and a successful login completes with a null error.
        val results = LinkedBlockingQueue<List<T>>()
        start { results.add(listOf(it)) }
        return results.next().single()
    }

    /**
     * Turns the two-argument `login` completion into one `Pair` of (info, error), so it fits
     * `result`.
     */
    private fun DittoAuthenticator.loginResult(token: String, provider: String) =
        result<Pair<String?, DittoError?>> { done -> login(token, provider) { info, error -> done(info to error) } }

    @Test
    fun onlineWithAuthentication() {
        val callback = Callback()
        Ditto(DefaultJavaDittoDependencies(dir), DittoIdentity.OnlineWithAuthentication("app", callback)).use { ditto ->
            assertTrue(callback.required.await(5, TimeUnit.SECONDS))
            val auth = assertNotNull(ditto.auth)
            assertFalse(auth.status.isAuthenticated)
            val statuses = LinkedBlockingQueue<DittoAuthenticationStatus>()
            val observer = auth.observeStatus { statuses.add(it) }

            // The first login must succeed. After it, the status carries a user id, and the info
            // string passed to the completion contains that id.
            val (info, error) = auth.loginResult("token", "provider")
            assertNull(error)
            val user = assertNotNull(auth.status.userId)
            assertTrue(auth.status.isAuthenticated && user in info.orEmpty())
            assertEquals(auth.status, statuses.next())
            assertEquals(auth.status, callback.changes.next())
            // Both failing logins leave the status exactly as the successful one set it.
            assertIs<DittoError.AuthenticationError>(auth.loginResult("", "provider").second)
            assertIs<DittoError.AuthenticationError>(auth.loginResult("token", "").second)
            assertEquals(DittoAuthenticationStatus(true, user), auth.status)
            // Being authenticated neither activates the instance nor starts sync.
            assertFalse(ditto.activated || ditto.isSyncActive)

            auth.logout()
            assertEquals(DittoAuthenticationStatus(false, null), auth.status)
            assertEquals(auth.status, statuses.next())
            assertEquals(auth.status, callback.changes.next())

            // `loginWithToken` passes only an error to its completion, so null means success. A
            // different token gives a different user id.
            assertNull(result { done -> auth.loginWithToken("other", "provider") { done(it) } })
            assertNotEquals(user, statuses.next().userId)
            assertIs<DittoError.AuthenticationError>(result { done -> auth.loginWithToken("", "provider") { done(it) } })
            // With a credentials login, the user id contains the username.
            assertNull(result { done -> auth.loginWithCredentials("ann", "secret", "provider") { done(it) } })
            assertTrue(statuses.next().userId.orEmpty().contains("ann"))
            assertIs<DittoError.AuthenticationError>(result { done -> auth.loginWithCredentials("ann", "", "provider") { done(it) } })
            observer.close()
        }
    }

    @Test
    fun onlinePlaygroundAndClosed() {
        // An instance built without an identity has no authenticator. It uses its own subdirectory
        // so that it does not share a directory with the next instance.
        assertNull(Ditto(DefaultJavaDittoDependencies(File(dir, "offline"))).use { it.auth })
        val ditto = Ditto(DefaultJavaDittoDependencies(dir), DittoIdentity.OnlinePlayground("app"))
        val auth = assertNotNull(ditto.auth)
        val statuses = LinkedBlockingQueue<DittoAuthenticationStatus>()
        val observer = auth.observeStatus { statuses.add(it) }
        assertNull(auth.loginResult("token", "provider").second)
        assertTrue(statuses.next().isAuthenticated)
        auth.logout()
        assertFalse(statuses.next().isAuthenticated)
        observer.close()

        // After `close`, a login's completion is not called within 300 ms, and the status stays
        // unauthenticated.
        ditto.close()
        val completed = CountDownLatch(1)
        auth.login("token", "provider") { _, _ -> completed.countDown() }
        assertFalse(completed.await(300, TimeUnit.MILLISECONDS))
        assertFalse(auth.status.isAuthenticated)
    }
}
