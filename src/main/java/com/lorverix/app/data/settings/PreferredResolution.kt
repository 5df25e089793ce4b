/*
 * Resolution preferences, each with a pixel height; Any carries null.
 */
package com.lorverix.app.data.settings

enum class PreferredResolution(val height: Int?) {
    Any(null), UHD4K(2160), FHD1080(1080), HD720(720), SD480(480),
}
