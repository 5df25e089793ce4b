package com.lorverix.app.ui.player

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 并发拉取外挂字幕(带原下标),等全部完成后汇总成 下标 → 已就绪字幕;结果为 null 的丢弃。
 */
internal suspend fun CoroutineScope.awaitExternalSubtitles(
    list: List<IndexedValue<ExternalSubtitle>>, streamHost: String?, streamHeaders: Map<String, String>, dir: File,
): Map<Int, PlayerController.PreparedSub> = list.map { (i, s) -> async { PrepareSubtitleTimeoutLambda(s, streamHost, streamHeaders, dir, i)() } }.awaitAll().filterNotNull().toMap()
