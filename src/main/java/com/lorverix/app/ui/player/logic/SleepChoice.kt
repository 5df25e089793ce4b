package com.lorverix.app.ui.player.logic

/**
 * A sleep timer the user can set.
 */
sealed interface SleepChoice {
    /** Pause once this many minutes have elapsed. */
    data class Minutes(val minutes: Int) : SleepChoice
    /** Pause when the current item ends. */
    data object EndOfEpisode : SleepChoice
}
