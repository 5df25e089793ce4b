package com.lorverix.app.ui.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Flags the hero as touched from first down until up or cancel, observed in the initial pass.
suspend fun AwaitPointerEventScope.trackTouching(touching: MutableState<Boolean>) {
    // requireUnconsumed = false and the Initial pass let this see downs before child gestures
    // consume them.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    touching.value = true
    // The flag resets on up or cancel alike.
    waitForUpOrCancellation(PointerEventPass.Initial)
    touching.value = false
}
