package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab
import com.lorverix.app.ui.onboarding.FirstRunGuide

/**
 * First-run guide item. The library button switches to the You tab, and dismiss calls into the
 * view model.
 */
@Suppress("FunctionNaming")
internal class FirstRunGuideItem(
    private val navigator: Navigator,
    private val vm: TodayViewModel
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        with(scope) {
            sourceInformation(composer, "C117@6189L28,117@6228L16,117@6161L84:TodayScreen.kt#b4he4u")
            // Skipped only when the flags report no change and the composer is skipping.
            if ((i and 0x11) == 0x10 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(1399321530, i, -1, "com.lorverix.app.ui.home.TodayScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TodayScreen.kt:117)")
                }
                composer.startReplaceGroup(5004770)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                val navigatorChanged = composer.changedInstance(navigator)
                var rememberedOpen = composer.rememberedValue()
                // Rebuilt only when a different navigator instance arrives.
                if (navigatorChanged || rememberedOpen === Composer.Empty) {
                    rememberedOpen = { navigator.goTab(Tab.You) }
                    composer.updateRememberedValue(rememberedOpen)
                }
                val onOpenLibrary = rememberedOpen as () -> Unit
                composer.endReplaceGroup()

                val model = vm
                composer.startReplaceGroup(5004770)
                sourceInformation(composer, "CC(remember):TodayScreen.kt#9igjgp")
                val vmChanged = composer.changedInstance(model)
                var rememberedDismiss = composer.rememberedValue()
                if (vmChanged || rememberedDismiss === Composer.Empty) {
                    // The bound reference is tied to this vm, so it is replaced whenever the vm
                    // instance changes.
                    rememberedDismiss = model::dismissGuide
                    composer.updateRememberedValue(rememberedDismiss)
                }
                val onDismissGuide = rememberedDismiss as () -> Unit
                composer.endReplaceGroup()

                FirstRunGuide(onOpenLibrary, onDismissGuide, null, composer, 0, 4)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
