/*
 * Checks that the shared stremioJson decoder turns loosely typed addon JSON into Manifest,
 * MetaResponse, CatalogResponse and StreamResponse models. Each test decodes one hand-written
 * payload that mixes bare strings where lists belong, numbers written as strings, nulls and
 * malformed list items, then asserts the cleaned models and their derived properties. Badly shaped
 * items are dropped one by one instead of failing the whole decode.
 */
package com.lorverix.app.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Addon JSON as real servers send it: strings for lists, numbers as strings, one bad item in a list. */
class AddonJsonDecodingTest {

    @Test
    fun manifestDecodesLeniently() {
        val m = stremioJson.decodeFromString(
            Manifest.serializer(),
            """
            {"id":"org.a","name":"A","types":"movie","idPrefixes":["tt",null],
             "resources":["catalog",{"name":"meta","types":"series"},{"types":["x"]}],
             "catalogs":[
               {"type":"movie","id":"top","name":"Top","extra":[{"name":"genre","options":"Drama","optionsLimit":"2"},{"bad":1}]},
               {"name":"no id or type"},
               {"type":"series","id":"new","extraSupported":"search","genres":["Crime"]}
             ],
             "behaviorHints":{"adult":true},"unknown":{"x":1}}
            """,
        )
        // The bare string "movie" becomes a one-item list.
        assertEquals(listOf("movie"), m.types)
        // The null prefix is dropped and "tt" kept.
        assertEquals(listOf("tt"), m.idPrefixes)
        // The nameless resource is skipped, the rest kept.
        assertEquals(listOf("catalog", "meta"), m.resources.map { it.name })
        // A bare types string inside a resource object also becomes a list.
        assertEquals(listOf("series"), m.resources[1].types)
        // The catalog with neither id nor type is dropped.
        assertEquals(listOf("top", "new"), m.catalogs.map { it.id })
        // The {"bad":1} extra is skipped, so only the genre extra remains.
        val extra = m.catalogs[0].extra.single()
        assertEquals(listOf("Drama"), extra.options)
        // The string "2" is read as the number 2.
        assertEquals(2, extra.optionsLimit)
        // The string "search" in extraSupported is enough to mark the catalog searchable.
        assertTrue(m.catalogs[1].supportsSearch)
        assertTrue(m.isAdult())
        // This holds although the top-level types list only movie: the meta resource names series
        // itself, and tt1 begins with the kept prefix tt.
        assertTrue(m.declares("meta", "series", "tt1"))
    }

    @Test
    fun metaCatalogAndStreamsDecodeLeniently() {
        val meta = stremioJson.decodeFromString(
            MetaResponse.serializer(),
            """
            {"meta":{"id":"tt1","type":"series","name":"Show","genres":"Drama","genre":["Drama","Crime"],"releaseInfo":"2020",
              "trailers":[{"source":"yt1","type":"Trailer"},"junk"],
              "videos":[{"id":"tt1:1:1","season":"1","episode":1,"title":"Pilot"},
                        {"id":"tt1:1:2","season":1,"episode":"2","name":"Second","overview":"o"},
                        "not a video",
                        {"id":"tt1:x","season":"x"}]}}
            """,
        ).meta!!
        // Drama appears in both genres and genre but only once here.
        assertEquals(listOf("Drama", "Crime"), meta.allGenres)
        assertEquals(listOf("yt1"), meta.trailers.map { it.source })
        // The string season "1" is parsed, "not a video" is dropped, and season "x" with no
        // episode yields nulls.
        assertEquals(listOf(1 to 1, 1 to 2, null to null), meta.videos.map { it.season to it.episode })
        // The title is used first, then the name; the last video has neither.
        assertEquals(listOf("Pilot", "Second", null), meta.videos.map { it.displayTitle })
        val preview = meta.toPreview()
        assertEquals("Show", preview.title)
        // With no year field, the year comes from releaseInfo.
        assertEquals("2020", preview.displayYear)
        assertEquals(listOf("Drama", "Crime"), preview.genre)

        val catalog = stremioJson.decodeFromString(
            CatalogResponse.serializer(),
            """{"metas":[{"id":"a","type":"movie","name":"A","year":"1999","genres":"Action"},7,{"id":"b","type":"movie","name":""}]}""",
        )
        // The number 7 is skipped; the item with an empty name is kept.
        assertEquals(listOf("a", "b"), catalog.metas.map { it.id })
        assertEquals("1999", catalog.metas[0].displayYear)
        assertEquals(listOf("Action"), catalog.metas[0].genres)
        // An empty name falls back to the id.
        assertEquals("b", catalog.metas[1].title)
        // A single object instead of the list is one item.
        assertEquals(1, stremioJson.decodeFromString(CatalogResponse.serializer(), """{"metas":{"id":"c"}}""").metas.size)

        val streams = stremioJson.decodeFromString(
            StreamResponse.serializer(),
            """
            {"streams":[
              {"url":"https://h/v.mp4","name":"S","subtitles":{"url":"https://h/s.srt","lang":"en"},
               "behaviorHints":{"videoSize":"1234","filename":"v.mp4","headers":{"X-A":"1","X-N":2,"X-O":{"no":1}},
                                "proxyHeaders":{"request":{"X-A":"0","Referer":"r"}}}},
              {"infoHash":"abc","behaviorHints":{"videoSize":"big"}},
              "bad"
            ]}
            """,
        ).streams
        // The "bad" string item is dropped.
        assertEquals(2, streams.size)
        val s = streams[0]
        // The string "1234" becomes a Long.
        assertEquals(1234L, s.behaviorHints.videoSize)
        // A single subtitle object becomes a one-item list.
        assertEquals(listOf("en"), s.subtitles.map { it.lang })
        // Flat headers win over proxy request headers with the same name.
        assertEquals(mapOf("X-A" to "1", "Referer" to "r", "X-N" to "2"), s.requestHeaders)
        // A stream with only an infoHash gets an empty url.
        assertEquals("", streams[1].url)
        // "big" is not a number, so the size is null.
        assertNull(streams[1].behaviorHints.videoSize)
    }
}
