package com.lorverix.app.domain.sync

import com.lorverix.app.domain.model.LibraryItem
import com.lorverix.app.domain.model.ProgressEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How library, progress and settings merge with the account's copy. */
class SyncLogicTest {

    @Test
    fun libraryMergesThreeWayAgainstTheBase() {
        // First sync (no base): a union, nothing deleted.
        val first = SyncLogic.threeWay(setOf("a", "b"), setOf("b", "c"), emptySet())
        assertEquals(SetMerge(setOf("c"), emptySet(), setOf("a"), emptySet()), first)
        // Later: "a" gone remotely → remove locally; "b" removed locally → remove remotely; new ones flow both ways.
        val later = SyncLogic.threeWay(local = setOf("a", "d"), remote = setOf("b", "e"), base = setOf("a", "b"))
        assertEquals(SetMerge(addLocal = setOf("e"), removeLocal = setOf("a"), addRemote = setOf("d"), removeRemote = setOf("b")), later)

        // Items going up: odd types become "other", non-http posters and blank names are dropped.
        val item = LibraryItem("anime", "x1", " Name ", "file:///p.jpg", null, null, emptyList(), 1)
        val remote = SyncLogic.toRemoteLibrary(item)!!
        assertEquals(listOf("other", "Name"), listOf(remote.type, remote.name))
        assertNull(remote.poster)
        assertNull(SyncLogic.toRemoteLibrary(item.copy(name = "  ")))
    }

    @Test
    fun progressIsLastWriterWinsPerEpisode() {
        fun local(videoId: String, s: Int, e: Int, at: Long, pos: Long = 100) =
            ProgressEntry("series", "tt1", s, e, videoId, pos, 1000, false, at)
        val locals = listOf(local("tt1:1:1", 1, 1, at = 10), local("tt1:1:2", 1, 2, at = 50))
        val remotes = listOf(
            RemoteProgress("tt1", "tt1:1:1", 500, 1000, false, false, updatedAt = 20), // newer → pull
            RemoteProgress("tt1", "tt1:1:2", 700, 1000, true, false, updatedAt = 40), // older → push local
            RemoteProgress("tt1", "tt1:2:3", 300, 1000, false, false, updatedAt = 5), // unknown → pull as S2E3
            RemoteProgress("tt1", "other:1:1", 1, 1, false, false, updatedAt = 5), // bad episode id → skipped
            RemoteProgress("tt9", null, 1, 2, true, false, updatedAt = 5), // movie
        )
        val merge = SyncLogic.mergeProgress(locals, remotes, typeOfTitle = { null }, now = 100)
        assertEquals(
            listOf("tt1:1:1" to 500L, "tt1:2:3" to 300L, "tt9" to 1L),
            merge.storeLocal.map { it.videoId to it.positionMs },
        )
        assertEquals(2 to 3, merge.storeLocal[1].season to merge.storeLocal[1].episode)
        assertEquals("movie" to -1, merge.storeLocal[2].type to merge.storeLocal[2].season)
        assertEquals(listOf("tt1:1:2"), merge.pushRemote.map { it.episodeId })
        assertEquals(1, merge.skipped)
    }

    @Test
    fun settingsKeepLocalEditsAndTakeValidRemoteValues() {
        val local = SyncedSettings(listOf("a", "b"), mapOf("x" to true), hero = true, accent = "gold", fontScale = "m")
        val remote = Json.parseToJsonElement(
            """{"homeOrder":["b","c",1],"hiddenCatalogs":{"y":true,"x":false},"hero":false,"accent":"pink","fontScale":"l","extra":1}""",
        ).jsonObject
        val merged = SettingsSyncLogic.merge(local, remote, dirty = setOf("homeOrder", "hiddenCatalogs"))
        // Dirty keys merge with local first; clean ones take the remote unless it is invalid ("pink").
        assertEquals(SyncedSettings(listOf("a", "b", "c"), mapOf("y" to true, "x" to true), false, "gold", "l"), merged)
        val payload = SettingsSyncLogic.payload(remote, merged, setOf("homeOrder"))
        assertEquals(listOf("homeOrder", "hiddenCatalogs", "hero", "accent", "fontScale", "extra"), payload.keys.toList())
        assertEquals("""["a","b","c"]""", payload["homeOrder"].toString())
        assertEquals(remote["accent"], payload["accent"])
    }
}
