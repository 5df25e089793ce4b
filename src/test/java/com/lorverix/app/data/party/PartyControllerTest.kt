package com.lorverix.app.data.party

import com.lorverix.app.data.account.AccountApi
import com.lorverix.app.data.account.ApiResult
import com.lorverix.app.data.account.MemorySessionStore
import com.lorverix.app.domain.party.PartyLocalPlayback
import com.lorverix.app.domain.party.PartyPlaybackState
import com.lorverix.app.testing.StandIns
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** J27 through the real controller: a host starts a room, a guest joins by code, follows the host, and the end. */
class PartyControllerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val http = OkHttpClient()

    @Before
    fun standIns() {
        StandIns.start()
        StandIns.reset()
    }

    @After
    fun stop() = scope.cancel()

    private fun signedIn(name: String): PartyApi = runBlocking {
        StandIns.account.addAccount(name, "password1")
        val api = AccountApi(http, MemorySessionStore(), StandIns.account.url)
        assertTrue(api.logIn(name, "password1") is ApiResult.Ok)
        PartyApi(api)
    }

    // The player's callbacks would run on Dispatchers.Main.immediate; the test has no main thread.
    private fun controller(api: PartyApi) = PartyController(api, scope, main = Dispatchers.Unconfined)

    @Test
    fun guestJoinsByCodeFollowsTheHostAndSeesTheEnd() = runBlocking {
        val hostAt = AtomicReference(PartyLocalPlayback(5_000, false, "tt1", null))
        val host = controller(signedIn("ada"))
        host.bind({ hostAt.get() }, {})
        host.start("tt1", null, 5_000, false)
        val code = withTimeout(5_000) { host.state.first { it.active } }.code!!
        assertTrue(host.state.value.host)
        assertTrue(code.matches(Regex("[A-Z]{6}")))

        val guest = controller(signedIn("bob"))
        // A bad code is refused without a request.
        guest.join("abc")
        assertEquals("Watch party codes are six letters, like ABCDEF.", guest.state.value.error)

        val guestAt = AtomicReference(PartyLocalPlayback(0, false, "tt1", null))
        val applied = CopyOnWriteArrayList<PartyPlaybackState>()
        guest.bind({ guestAt.get() }, { applied += it; guestAt.set(guestAt.get().copy(positionMs = it.positionMs, playing = it.playing)) })
        guest.join(code.lowercase().chunked(3).joinToString(" - "))
        val joined = withTimeout(5_000) { guest.state.first { it.active } }
        assertEquals(code, joined.code)
        assertEquals("ada", joined.hostName)
        // Joining takes the room's state before the host acts again: the guest, at 0, seeks to the host's 5 s.
        withTimeout(10_000) { while (applied.none { !it.playing && it.positionMs == 5_000L }) delay(50) }

        // The host plays on; the guest, 5 s behind and paused, seeks and plays.
        hostAt.set(hostAt.get().copy(positionMs = 60_000, playing = true))
        withTimeout(10_000) { while (applied.none { it.playing && it.positionMs == 60_000L }) delay(50) }

        // The host ending the room ends the guest's session with its message.
        host.leave()
        assertEquals("You ended the watch party.", host.state.value.notice)
        val ended = withTimeout(10_000) { guest.state.first { !it.active } }
        assertEquals("This watch party has ended.", ended.error)
    }
}
