// Stands in for a plugin repository (data/repo/PluginRepository via AppContainer's fetcher, domain/plugins/
// PluginManifestParser, data/plugins/PluginScripts): serves stubs/data/repo as files — manifest.json (plugins[]
// shape), scrapers.json (scrapers[] shape) and the plugin scripts under plugins/.
package com.lorverix.stubs

class PluginRepoServer : StandIn() {
    private val root = StubData.file("repo").canonicalFile

    val manifestUrl get() = "$url/manifest.json"

    override fun handle(call: Call): Reply? {
        val file = root.resolve(call.raw.joinToString("/") { decode(it) }).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.path)) return null
        val type = if (file.name.endsWith(".js")) "application/javascript" else "application/json"
        return Reply(200, file.readBytes(), "$type; charset=utf-8")
    }
}
