package com.lorverix.app.domain

/**
 * Video resolution with its display label. [height] is the pixel height
 * it stands for.
 */
enum class Resolution(val label: String, val height: Int) {
    /**
     * Declared highest first; quality chips are offered in this order.
     */
    UHD_4K("4K", 2160),
    QHD("1440p", 1440),
    FHD("1080p", 1080),
    HD("720p", 720),
    SD("SD", 480),
}
