package com.lorverix.app.testing

import com.lorverix.stubs.AccountServer
import com.lorverix.stubs.AddonServer
import com.lorverix.stubs.KeystoreStandIn
import com.lorverix.stubs.PluginRepoServer
import com.lorverix.stubs.TmdbServer
import com.lorverix.stubs.UpdateServer
import java.security.Security

/**
 * The stand-in servers of stubs/ (127.0.0.1, free ports), and the settings that point the app at them.
 *
 * Robolectric tests need do nothing: [StandInsPlugin] calls [start] and [reset] before each test's Application is
 * created, so LorverixApplication → AppContainer is built against the stand-ins, with fresh account/party/update
 * state. Plain JUnit tests call `StandIns.start()` themselves. In a test:
 *   StandIns.addons.manifestUrl("cinema")          // an addon to add ("cinema", "archive": stubs/data/addons)
 *   StandIns.account.addAccount("ada", "password1") / StandIns.account.state("ada")
 *   StandIns.update.fault = UpdateServer.Fault.WrongHash
 *   StandIns.plugins.manifestUrl (under a public-looking name, see PluginRepoServer), StandIns.tmdb (keys in stubs/data/tmdb.json)
 * It also registers [KeystoreStandIn] as the "AndroidKeyStore" provider, which Robolectric lacks.
 */
object StandIns {
    val addons by lazy { AddonServer() }
    val account by lazy { AccountServer() }
    val update by lazy { UpdateServer() }
    val tmdb by lazy { TmdbServer() }
    val plugins by lazy { PluginRepoServer() }

    /** Starts the stand-ins (once per class loader) and points the app's fixed hosts at them. */
    @Synchronized
    fun start() {
        System.setProperty("java.awt.headless", "true")
        System.setProperty("lorverix.accountUrl", account.url)
        System.setProperty("lorverix.updateUrl", update.url)
        System.setProperty("lorverix.tmdbUrl", tmdb.apiUrl)
        // DNS-over-HTTPS goes to this machine's port 443, where nothing listens: the fallback fails at once.
        System.setProperty("lorverix.dohBootstrap", "127.0.0.1")
        // Plain-http requests to other hosts go to the plugin repository stand-in as a proxy (an IP-literal proxy
        // needs no DNS); 127.* and localhost stay direct (the default http.nonProxyHosts).
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", plugins.port)
        addons; plugins
        if (Security.getProvider(KeystoreStandIn.NAME) == null) Security.addProvider(KeystoreStandIn())
    }

    /** Forgets accounts, sessions, rooms, update faults and the addon catalog fault. */
    fun reset() {
        account.reset()
        update.reset()
        addons.failCatalogs = false
    }
}
