/*
 * Checks AddonUrls in two ways: normalizeManifestUrl turns pasted text into a manifest link or
 * fails with an AddonFailure and its kind, and baseUrl with resourceUrl builds request paths from
 * a manifest link.
 */
package com.lorverix.app.data.remote

import org.junit.Assert.assertEquals
import org.junit.Test

class AddonUrlsTest {
    /**
     * A success, or a failure of any other exception type, fails the test at this cast.
     */
    private fun kind(input: String) = (AddonUrls.normalizeManifestUrl(input).exceptionOrNull() as AddonFailure).kind

    @Test
    fun normalizesPastedLinksAndRefusesOthers() {
        val ok = { s: String -> AddonUrls.normalizeManifestUrl(s).getOrThrow() }
        // Spaces are trimmed, stremio becomes https, a missing scheme gets https, and a fragment
        // is dropped.
        assertEquals("https://a.example/x/manifest.json", ok("  stremio://a.example/x/manifest.json "))
        assertEquals("https://a.example/manifest.json", ok("a.example/manifest.json"))
        assertEquals("http://a.example/manifest.json", ok("http://a.example/manifest.json#frag"))
        assertEquals(AddonErrorKind.InvalidUrl, kind(""))
        assertEquals(AddonErrorKind.InvalidUrl, kind("ftp://a.example/manifest.json"))
        assertEquals(AddonErrorKind.NotManifestUrl, kind("https://a.example/catalog.json"))
    }

    @Test
    fun buildsResourceUrlsWithEncodedSegmentsAndExtras() {
        // The query and the final manifest.json segment are both removed.
        val base = AddonUrls.baseUrl("https://a.example/cfg/manifest.json?x=1")
        assertEquals("https://a.example/cfg", base)
        // Extras are joined in map order with a space encoded as %20, and the blank search value
        // is left out.
        assertEquals(
            "https://a.example/cfg/catalog/movie/top/genre=Sci%20Fi&skip=20.json",
            AddonUrls.resourceUrl(base, "catalog", "movie", "top", linkedMapOf("genre" to "Sci Fi", "skip" to "20", "search" to " ")),
        )
        // Without extras, the colons in the id are not encoded.
        assertEquals("https://a.example/cfg/stream/series/tt1:1:2.json", AddonUrls.resourceUrl(base, "stream", "series", "tt1:1:2"))
    }
}
