package com.lorverix.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lorverix.app.domain.ContinueItem
import com.lorverix.app.ui.nav.Navigator

/** Continue watching row; each card opens the video, opens its title, or dismisses it. */
internal class ContinueRow(
    private val cw: State<List<ContinueItem>>,
    private val navigator: Navigator,
    private val vm: TodayViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys from item.key keep each card's state with its item when a dismissal shifts the
            // rest. Keys must be unique within the list, or LazyRow throws. onClick passes videoId
            // to reach the video; onDetails leaves it out.
            items(cw.value, key = { it.key }) { item ->
                ContinueCard(
                    item = item,
                    onClick = { navigator.openTitle(item.type, item.titleId, item.videoId) },
                    onDetails = { navigator.openTitle(item.type, item.titleId) },
                    onDismiss = { vm.dismiss(item) },
                )
            }
        }
    }
}
