package com.lorverix.app.testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before Robolectric creates each test's Application (registered in
 * src/test/resources/META-INF/services), so the app starts against the stand-ins.
 */
class StandInsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        StandIns.start()
        StandIns.reset()
    }
}
