/*
 * Lays out two buttons in a full-width row, centered with 10dp gaps between them. The first asks
 * the view model for a surprise pick and, when one comes back, opens its details through the
 * navigator. The second starts a refresh.
 */
package com.lorverix.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorverix.app.ui.common.InkButton
import com.lorverix.app.ui.nav.Navigator

/** "Surprise me" and "Refresh" buttons. */
@Composable
internal fun LazyItemScope.SurpriseRow(vm: TodayViewModel, navigator: Navigator) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // When surprise() returns null, the click does nothing and no screen is opened.
        InkButton(text = "Surprise me", onClick = {
            vm.surprise()?.let { c -> navigator.openDetails(c.preview, c.type, c.sourceId) }
        })
        // This is passed as a method reference, so each click calls vm.refresh directly.
        InkButton(text = "Refresh", onClick = vm::refresh, filled = false)
    }
}
