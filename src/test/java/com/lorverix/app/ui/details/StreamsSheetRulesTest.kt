package com.lorverix.app.ui.details

import com.lorverix.app.data.repo.StreamItem
import com.lorverix.app.data.repo.StreamRepository
import com.lorverix.app.data.settings.AppSettings
import com.lorverix.app.data.settings.PreferredResolution
import com.lorverix.app.domain.StreamFilters
import com.lorverix.app.domain.StreamKind
import com.lorverix.app.domain.StreamPicker
import com.lorverix.app.domain.Ux
import com.lorverix.app.domain.model.Manifest
import com.lorverix.app.domain.model.Source
import com.lorverix.app.domain.model.Stream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the streams sheet rests on: parsing, quality/language filters, sort and auto-pick. */
class StreamsSheetRulesTest {

    private fun source(id: Long, name: String, order: Int) =
        Source(id, "https://$name.test/manifest.json", Manifest(name = name), true, order, 0L, 0L)

    private val alpha = source(1, "Alpha", 0)
    private val beta = source(2, "Beta", 1)

    // Built the way the repository builds them from an addon's answer.
    private val items: List<StreamItem> = listOf(
        StreamRepository.toItem(alpha, Stream(url = "https://a.test/1.mp4", name = "Alpha 1080p", title = "Movie.1080p.WEB-DL.x264 ENG 2.1 GB"), 0),
        StreamRepository.toItem(alpha, Stream(url = "https://a.test/2.mkv", name = "Alpha 4K", title = "Movie.2160p.HDR.x265 ENG MULTI 12 GB"), 1),
        StreamRepository.toItem(alpha, Stream(infoHash = "abc", name = "Alpha 720p torrent"), 2),
        StreamRepository.toItem(beta, Stream(url = "https://b.test/1.mp4", name = "Beta 720p", description = "Movie 720p ITA 900 MB"), 0),
        StreamRepository.toItem(beta, Stream(url = "https://b.test/2.mp4", name = "Beta CAM 1080p"), 1),
        StreamRepository.toItem(beta, Stream(ytId = "xyz", name = "Beta trailer"), 2),
    )
    private fun names(list: List<StreamItem>) = list.map { it.displayName }

    @Test
    fun parsesFiltersAndSortsLikeTheSheet() {
        val uhd = items[1]
        assertEquals(listOf("4K", "HDR", "HEVC"), uhd.quality.getBadges().take(3))
        assertEquals("12.0 GB", uhd.quality.getBadges().last())
        assertEquals(StreamKind.Torrent, items[2].kind)
        assertFalse(items[2].enabled)
        assertEquals(StreamKind.YouTube, items[5].kind)

        // Chips offer only what is present, highest quality first; languages most common first.
        assertEquals(listOf("4K", "1080p", "720p"), StreamFilters.qualityOptions(items))
        assertEquals(listOf("English", "Multi", "Italian"), StreamFilters.languageOptions(items))
        assertEquals(listOf("Alpha 1080p", "Beta CAM 1080p"), names(StreamFilters.apply(items, "1080p", null)))
        assertEquals(listOf("Alpha 1080p"), names(StreamFilters.apply(items, "1080p", "English")))

        // A chosen sort keeps direct streams first and disabled ones last whatever the direction;
        // equal keys keep their order.
        fun sortBy(sort: Ux.Sort) = names(
            Ux.sortStreams(items, sort, ::usability, { it.quality.resolution?.height ?: 0 },
                { it.quality.sizeBytes ?: 0L }, { it.source.displayName }),
        )
        val desc = Ux.nextSort(null, Ux.SortKey.Quality)
        assertEquals(
            listOf("Alpha 4K", "Alpha 1080p", "Beta CAM 1080p", "Beta 720p", "Beta trailer", "Alpha 720p torrent"),
            sortBy(desc),
        )
        assertEquals(
            listOf("Beta 720p", "Alpha 1080p", "Beta CAM 1080p", "Alpha 4K", "Beta trailer", "Alpha 720p torrent"),
            sortBy(Ux.nextSort(desc, Ux.SortKey.Quality)),
        )
    }

    @Test
    fun autoSelectPicksTheBestDirectStream() {
        val s = AppSettings()
        // No preference: the highest resolution wins.
        assertEquals("Alpha 4K", StreamPicker.pick(items, s)?.displayName)
        // Preferred resolution ties go to the earlier source; a preferred source outweighs that.
        val fhd = s.copy(preferredResolution = PreferredResolution.FHD1080)
        assertEquals("Alpha 1080p", StreamPicker.pick(items, fhd)?.displayName)
        assertEquals("Beta CAM 1080p", StreamPicker.pick(items, fhd.copy(preferredSourceId = beta.id))?.displayName)
        // Excluded words drop a stream, unless they would drop them all.
        assertEquals("Alpha 1080p", StreamPicker.pick(items, fhd.copy(preferredSourceId = beta.id, excludedWords = listOf("CAM")))?.displayName)
        assertEquals("Alpha 4K", StreamPicker.pick(items, s.copy(excludedWords = listOf("https", "alpha", "beta")))?.displayName)
        // The size cap keeps streams of unknown size.
        assertEquals("Beta CAM 1080p", StreamPicker.pick(items, s.copy(maxSizeGb = 1.0))?.displayName)
        // Torrents and YouTube are never picked.
        assertNull(StreamPicker.pick(listOf(items[2], items[5]), s))
    }
}
