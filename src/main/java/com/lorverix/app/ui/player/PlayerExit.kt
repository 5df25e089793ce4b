/*
 * Lists the ways the player can end, matching the type PlayerDependencies.onExit accepts; an
 * exhaustive when must handle all three.
 */
package com.lorverix.app.ui.player

import androidx.compose.runtime.Stable

/** 播放器的退出动作:
 * - [TryAnotherStream]:换源重试 —— 携带失败源的 mediaId/episodeId 与位置 positionMs;
 * - [PlayNext]:播放下一集;
 * - [Closed]:普通关闭。 */
@Stable
sealed interface PlayerExit {
    data class TryAnotherStream(
        val mediaId: String,
        val episodeId: String?,
        val positionMs: Long,
    ) : PlayerExit

    data class PlayNext(
        val mediaId: String,
        val nextEpisodeId: String,
    ) : PlayerExit

    data object Closed : PlayerExit
}
