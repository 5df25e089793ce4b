// Stands in for a plugin repository (data/repo/PluginRepository via AppContainer's fetcher, domain/plugins/
// PluginManifestParser, data/plugins/PluginScripts): serves stubs/data/repo as files — manifest.json (plugins[]
// shape), scrapers.json (scrapers[] shape) and the plugin scripts under plugins/.
package com.lorverix.stubs

class PluginRepoServer : StandIn() {
    private val root = StubData.file("repo").canonicalFile

    /**
     * The repository under a public-looking name: the app refuses plugin scripts on this machine's addresses
     * (PluginUrlSafety, ResilientDns), so the app reaches this server as the JVM's HTTP proxy, which StandIns
     * sets. Requests then arrive as "GET http://plugins.standin.example/plugins/sample.js"; no DNS is asked.
     */
    val manifestUrl get() = "http://$NAME/manifest.json"

    /** The port to use as http.proxyPort. */
    val port get() = url.substringAfterLast(':')

    companion object {
        const val NAME = "plugins.standin.example"
    }

    override fun handle(call: Call): Reply? {
        val file = root.resolve(call.raw.joinToString("/") { decode(it) }).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path)) return null
        val type = if (file.name.endsWith(".js")) "application/javascript" else "application/json"
        return Reply(200, file.readBytes(), "$type; charset=utf-8")
    }
}
