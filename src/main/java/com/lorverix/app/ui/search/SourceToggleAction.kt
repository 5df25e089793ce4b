/*
 * Click callback for a source chip: if the current selection already equals this source it sets
 * null, otherwise it selects this source.
 */
package com.lorverix.app.ui.search

import androidx.compose.runtime.State

/** Source chip → toggle source filter. */
internal class SourceToggleAction(
    private val vm: SearchViewModel,
    private val source: String,
    private val sourceSel: State<String?>,
) : () -> Unit {
    override fun invoke() {
        vm.setSource(if (sourceSel.value == source) null else source)
    }
}
