package com.lorverix.app.data.plugins

import com.lorverix.app.domain.plugins.PluginInfo
import com.lorverix.app.domain.plugins.PluginRunRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The one runner the container builds (QuickJsPluginRunner with PluginScripts.load), on the real
 * QuickJS engine. Scripts and pages come from a local server under public-looking names: the test
 * hands PluginHttp a client whose DNS answers every name with this machine, so the URL checks see
 * the names and the requests stay here.
 */
class QuickJsPluginRunnerTest {
    private lateinit var server: HttpServer
    private val files = mutableMapOf<String, String>()

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun runner(): QuickJsPluginRunner {
        val port = server.address.port
        val client = PluginHttp.defaultClient().newBuilder()
            // The stand-ins set the JVM's http proxy for the app's tests; these requests go straight here.
            .proxy(Proxy.NO_PROXY)
            .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) })
            // The port is this server's; the names stay what the plugin asked for.
            .addInterceptor { chain ->
                val r = chain.request()
                chain.proceed(r.newBuilder().url(r.url.newBuilder().port(port).build()).build())
            }
            .build()
        val http = PluginHttp("Lorverix/test (Android)", client)
        return QuickJsPluginRunner(http, PluginScripts(http)::load)
    }

    private fun plugin(id: String, script: String): PluginInfo {
        files["/$id.js"] = script
        return PluginInfo(id, id, "1.0", "", "http://plugins.lorverix-stub.net/$id.js", listOf("movie"), emptyList())
    }

    @Test
    fun pluginFetchesAPageAndReturnsItsStreams() = runBlocking {
        files["/movie/603"] = """
            <ul><li><a class="src" data-q="1080p" href="http://cdn.lorverix-stub.net/603/hd.m3u8">HD</a></li>
            <li><a class="src" data-q="local" href="http://127.0.0.1/603.m3u8">here</a></li></ul>
        """.trimIndent()
        val p = plugin(
            "scrape",
            """
            const cheerio = require('cheerio-without-node-native');
            const CryptoJS = require('crypto-js');
            module.exports.getStreams = async function (tmdbId, mediaType) {
              const page = await fetch('http://www.lorverix-stub.net/' + mediaType + '/' + tmdbId);
              const ${'$'} = cheerio.load(await page.text());
              return ${'$'}('a.src').map(function () {
                return { url: ${'$'}(this).attr('href'), quality: ${'$'}(this).attr('data-q'),
                         title: CryptoJS.MD5(tmdbId).toString().slice(0, 8) };
              }).get();
            };
            """.trimIndent(),
        )

        val streams = runner().run(p, PluginRunRequest("603", "movie")).getOrThrow()

        val md5 = MessageDigest.getInstance("MD5").digest("603".toByteArray()).joinToString("") { "%02x".format(it) }
        // The loopback stream is dropped: a stream the app would refuse to open is not listed.
        assertEquals(1, streams.size)
        assertEquals("http://cdn.lorverix-stub.net/603/hd.m3u8", streams[0].url)
        assertEquals("1080p", streams[0].quality)
        assertEquals(md5.take(8), streams[0].title)
        assertEquals("scrape", streams[0].name)
    }

    @Test
    fun brokenPluginsFailWithTheirReason() = runBlocking {
        val runner = runner()
        val throws = plugin("throws", "module.exports.getStreams = async () => { throw new Error('site changed'); };")
        val syntax = plugin("syntax", "module.exports.getStreams = function ( {")
        val none = plugin("none", "var getStreams = 1;")
        val missing = PluginInfo("gone", "gone", "1", "", "http://plugins.lorverix-stub.net/gone.js", emptyList(), emptyList())
        val request = PluginRunRequest("603", "movie")

        assertEquals("site changed", runner.run(throws, request).exceptionOrNull()?.message)
        assertTrue(runner.run(syntax, request).exceptionOrNull()?.message.orEmpty().startsWith("Script error: SyntaxError"))
        assertEquals("The plugin does not export getStreams().", runner.run(none, request).exceptionOrNull()?.message)
        assertEquals("The script could not be downloaded (HTTP 404).", runner.run(missing, request).exceptionOrNull()?.message)
    }
}
