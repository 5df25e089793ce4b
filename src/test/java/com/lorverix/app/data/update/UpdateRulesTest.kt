/*
 * Covers three update rules: when UpdatePolicy runs an automatic check and which version codes
 * count as newer, which JSON UpdateManifest.parse accepts and how it tidies fields, and which APK
 * links Updater.apkRequest accepts for a given update host.
 */
package com.lorverix.app.data.update

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** When the app checks for updates, which manifests it accepts and where it downloads from. */
class UpdateRulesTest {
    /**
     * This is 64 upper-case hex characters, the full length of a SHA-256 digest, and parse stores
     * it lowercased.
     */
    private val sha = "AB".repeat(32)
    private val hour = 3_600_000L

    /**
     * The extra text goes in before the closing brace, so it must begin with a comma.
     */
    private fun manifest(extra: String = "") =
        """{"versionCode": 7, "versionName": " 1.2.0 ", "apkUrl": "https://up.test/downloads/a.apk", "sha256": "$sha"$extra}"""

    @Test
    fun autoCheckEveryTwelveHoursAndOnlyForNewerCodes() {
        // With auto-check off, there is no check even though 100 hours have passed.
        assertFalse(UpdatePolicy.shouldAutoCheck(false, 100 * hour, 0))
        assertTrue(UpdatePolicy.shouldAutoCheck(true, 100 * hour, 0))
        // Here 12 hours minus 1 ms have passed, so there is no check yet. At exactly 12 hours, on
        // the next line, the check runs.
        assertFalse(UpdatePolicy.shouldAutoCheck(true, 100 * hour, 100 * hour - 12 * hour + 1))
        assertTrue(UpdatePolicy.shouldAutoCheck(true, 100 * hour, 88 * hour))
        // A clock that went backwards checks rather than waiting for it to catch up.
        assertTrue(UpdatePolicy.shouldAutoCheck(true, 10 * hour, 11 * hour))

        val m = UpdateManifest.parse(manifest())!!
        // Only an installed code below the manifest's 7 counts as newer. An equal code does not.
        assertTrue(UpdatePolicy.isNewer(6, m))
        assertFalse(UpdatePolicy.isNewer(7, m))
    }

    @Test
    fun manifestNeedsCodeNameLinkAndSha256() {
        // Unknown keys, such as an object under "extra", do not cause rejection.
        val m = UpdateManifest.parse(manifest(""", "sizeBytes": 42, "notes": "n", "extra": {}"""))
        assertNotNull(m)
        // Surrounding spaces are trimmed from the version name.
        assertEquals("1.2.0", m!!.versionName)
        assertEquals(sha.lowercase(), m.sha256)
        assertEquals(42L, m.sizeBytes)
        // Optional fields default.
        assertEquals(0L, UpdateManifest.parse(manifest())!!.sizeBytes)
        assertEquals("", UpdateManifest.parse(manifest())!!.releasedAt)

        // Each of these makes parse return null: code 0, a 62-character hash, a missing apkUrl, an
        // array at the top level, or text that is not JSON.
        assertNull(UpdateManifest.parse(manifest().replace("\"versionCode\": 7", "\"versionCode\": 0")))
        assertNull(UpdateManifest.parse(manifest().replace(sha, sha.drop(2))))
        assertNull(UpdateManifest.parse(manifest().replace("\"apkUrl\"", "\"apk\"")))
        assertNull(UpdateManifest.parse("[${manifest()}]"))
        assertNull(UpdateManifest.parse("not json"))
    }

    @Test
    fun apkMustComeFromTheUpdateHostWithoutDroppingHttps() {
        val https = Updater(OkHttpClient(), "https://up.test")
        val m = UpdateManifest.parse(manifest())!!
        // A link on the same https host passes unchanged. Another host, or http on an https host,
        // throws UpdateException.
        assertEquals("https://up.test/downloads/a.apk", https.apkRequest(m).url.toString())
        assertThrows(UpdateException::class.java) { https.apkRequest(m.copy(apkUrl = "https://elsewhere.test/a.apk")) }
        assertThrows(UpdateException::class.java) { https.apkRequest(m.copy(apkUrl = "http://up.test/a.apk")) }
        // A plain-HTTP server may hand out either scheme.
        assertEquals("https", Updater(OkHttpClient(), "http://up.test").apkRequest(m).url.scheme)
    }
}
