package com.lorverix.app.ui.player.logic

/**
 * The numeric half of player gestures, with no Android types in it so it can
 * be tested without a display.
 *
 * Each function answers: given where the gesture started and how far it has
 * moved, what is the right value now?
 */
object GestureMath {

    /** How far a full-width swipe scrubs: two minutes, or the whole duration
     *  if that is shorter. */
    const val SCRUB_SPAN_MS = 120_000L

    /**
     * Where a horizontal drag should land.
     *
     * [dxPx] is the finger's travel since the gesture started (positive is
     * rightward, forward in time) and [widthPx] is the width of the whole
     * screen. The result is clamped to playable time, and never below zero.
     */
    fun scrubTarget(
        startMs: Long,
        dxPx: Float,
        widthPx: Float,
        durationMs: Long,
    ): Long {
        // Guards the division below; a zero-width surface leaves the position unchanged.
        if (widthPx <= 0f) return startMs
        // A 60 s clip gives a 60 s span; a zero or negative duration means unknown, so the span is
        // 120 s.
        val span = if (durationMs > 0) minOf(SCRUB_SPAN_MS, durationMs) else SCRUB_SPAN_MS
        // Start 30 000, dx 270 of 1080: 30 000 + 0.25 × 120 000 = 60 000.
        val target = startMs + (dxPx / widthPx * span).toLong()
        return if (durationMs > 0) target.coerceIn(0L, durationMs) else target.coerceAtLeast(0L)
    }

    /**
     * New volume or brightness level for a drag on one side.
     *
     * Upward reads as louder, as it does for a physical roller. A full
     * screen-height of travel covers a little more than the whole scale.
     */
    fun levelAfterDrag(
        startLevel: Float,
        dyPx: Float,
        heightPx: Float,
    ): Float {
        if (heightPx <= 0f) return startLevel
        val sensitivity = 1.1f
        // Dragging up (negative dy) raises the level: from 0.5, dragging up half the height gives
        // 1.05, clamped to 1.0.
        return (startLevel - dyPx / heightPx * sensitivity).coerceIn(0f, 1f)
    }

    /**
     * Which third of the surface's width a touch at [x] falls in. A surface
     * with no width counts as the centre.
     */
    enum class Zone { LEFT, CENTER, RIGHT }

    fun zoneOf(x: Float, width: Float): Zone = when {
        width <= 0f -> Zone.CENTER
        // Points exactly on a third line count as CENTER.
        x < width / 3f -> Zone.LEFT
        x > width * 2f / 3f -> Zone.RIGHT
        else -> Zone.CENTER
    }

    /**
     * Position a tap on the seek bar corresponds to.
     *
     * [fraction] is the tap's position along the bar, clamped to 0..1.
     */
    fun positionForFraction(fraction: Float, durationMs: Long): Long =
        (fraction.coerceIn(0f, 1f) * durationMs).toLong()

    /** Whether a touch at [x] lands on the left half of the surface. */
    fun isLeftHalf(x: Float, width: Float): Boolean = x < width / 2f
}
