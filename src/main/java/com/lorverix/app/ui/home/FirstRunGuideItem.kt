/*
 * Shows the first-run guide in the home list. Its library action switches to the You tab, and its
 * dismiss action goes to the view model.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorverix.app.ui.nav.Navigator
import com.lorverix.app.ui.nav.Tab
import com.lorverix.app.ui.onboarding.FirstRunGuide

@Suppress("FunctionNaming")
internal class FirstRunGuideItem(
    private val navigator: Navigator,
    private val vm: TodayViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val onOpenLibrary = remember(navigator) { { navigator.goTab(Tab.You) } }

            // The bound reference is remembered per vm, so recompositions pass the same function
            // instance.
            val onDismissGuide = remember(vm) { vm::dismissGuide }

            FirstRunGuide(onOpenLibrary, onDismissGuide)
        }
    }
}
