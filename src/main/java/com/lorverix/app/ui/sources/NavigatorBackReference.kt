/*
 * Wraps a Navigator as a zero-argument callable that runs back() on that bound receiver, carrying
 * Kotlin function-reference metadata.
 */
package com.lorverix.app.ui.sources

import com.lorverix.app.ui.nav.Navigator
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [Navigator.back].
 */
@Suppress("ClassName")
private class NavigatorBackReference(
    receiver: Navigator,
) : FunctionReferenceImpl(0, receiver, Navigator::class.java, "back", "back()V", 0),
    () -> Any? {

    /**
     * Casts the stored receiver to Navigator; the Unit result satisfies Any?.
     */
    override fun invoke() {
        (receiver as Navigator).back()
    }
}
