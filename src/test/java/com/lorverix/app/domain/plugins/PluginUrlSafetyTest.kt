/*
 * Checks that PluginUrlSafety.check allows exactly four public http(s) URLs from a fixed list and
 * refuses the rest. The refused ones are loopback and local names, single-label hosts, private and
 * reserved addresses, a hex-written address, embedded credentials and an ftp URL.
 */
package com.lorverix.app.domain.plugins

import org.junit.Assert.assertEquals
import org.junit.Test

class PluginUrlSafetyTest {
    /**
     * Any verdict other than Allowed counts as refused.
     */
    private fun allowed(url: String) = PluginUrlSafety.check(url) is PluginUrlSafety.Verdict.Allowed

    @Test
    fun publicAddressesPassAndLocalOnesAreRefused() {
        // associateWith keeps list order, so the allowed keys come out in the same order as
        // written.
        val verdicts = listOf(
            "https://cdn.example.com/a.m3u8",
            "http://www.example.com./page",
            "http://8.8.4.4/x",
            "https://[2606:4700::1111]/",
            "http://localhost/",
            "http://LOCALHOST./",
            "http://printer.local/",
            "http://nas.lan/",
            "http://metadata.google.internal/",
            "http://router.home.arpa/",
            "http://printer/",
            "http://127.0.0.1:8080/",
            "http://10.0.0.2/",
            "http://192.168.1.1/",
            "http://169.254.169.254/latest/meta-data",
            "http://100.64.0.1/",
            "http://198.51.100.7/",
            "http://0.0.0.0/",
            "http://[::1]/",
            "http://[fd00::1]/",
            "http://0x7f.0.0.1/",
            "http://user:pw@example.com/",
            "ftp://example.com/",
        ).associateWith { allowed(it) }

        assertEquals(
            listOf(
                "https://cdn.example.com/a.m3u8",
                "http://www.example.com./page",
                "http://8.8.4.4/x",
                "https://[2606:4700::1111]/",
            ),
            verdicts.filterValues { it }.keys.toList(),
        )
    }
}
