package com.lorverix.app.ui.search

/** Filter chip → set search type. */
internal class SetTypeAction(private val vm: SearchViewModel, private val type: String) : () -> Unit {
    override fun invoke() {
        // Forwards this chip's fixed type string; each chip holds its own instance.
        vm.setType(type)
    }
}
