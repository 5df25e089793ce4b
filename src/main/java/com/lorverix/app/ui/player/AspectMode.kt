/*
 * Defines three aspect modes, each paired with a user-facing label string.
 */
package com.lorverix.app.ui.player

enum class AspectMode(val label: String) {
    FIT("Fit"),
    FILL("Stretch"),
    ZOOM("Crop")
}
