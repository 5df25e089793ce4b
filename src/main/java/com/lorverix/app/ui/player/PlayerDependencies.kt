/*
 * Holds process-wide, swappable player dependencies, each defaulting to an in-memory or no-op
 * version until replaced. Reports run one at a time: enqueueReport puts suspend jobs on an
 * unbounded channel, and one coroutine on appScope drains them in order.
 */
package com.lorverix.app.ui.player

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * 播放层的全局依赖(进程单例)。由上层注入真实实现。
 * 默认值为内存 / no-op 实现。
 */
object PlayerDependencies {
    /** 影视后端网关。可为空。 */
    @Volatile var gateway: PlaybackGateway? = null

    /** 进度上报。默认 no-op。 */
    @Volatile var progressReporter: ProgressReporter = object : ProgressReporter {
        // Discards every report, so nothing is sent until a real reporter is assigned.
        override suspend fun report(mediaId: String, episodeId: String?, positionMs: Long, durationMs: Long) { }
    }

    /** 持久化播放器设置。默认内存版(不落盘)。 */
    @Volatile var settingsProvider: PlayerSettingsProvider = object : PlayerSettingsProvider {
        // Settings live only in this object, so they reset when the process restarts.
        private var cached = PlayerSettings()
        override fun current(): PlayerSettings = cached
        override fun save(settings: PlayerSettings) { cached = settings }
    }

    /** 开播前回调。可为空。 */
    @Volatile var onPlaybackStarting: ((PlaybackRequest) -> Unit)? = null

    @Volatile var onExit: ((PlayerExit) -> Unit)? = null

    /** 播放层共享 IO 协程 scope。*/
    internal val appScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO)

    /** 单消费者串行上报队列 —— 先声明再 init,保证消费协程启动时 channel 已就绪。 */
    private val reportQueue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // runCatching skips a failing job without ending the loop, so later reports still run.
        appScope.launch { for (job in reportQueue) runCatching { job() } }
    }

    /** 把上报任务放入串行队列,不阻塞调用方;任务抛出的异常被吞掉。 */
    internal fun enqueueReport(job: suspend () -> Unit) {
        // With an unlimited buffer, trySend does not suspend, and its result is ignored.
        reportQueue.trySend(job)
    }

    /** 共享 OkHttp(15s 连接 / 20s 读取超时,跟随重定向)。 */
    @Volatile var httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** 多轨偏好记忆。默认为内存实现(进程内,不跨重启)。 */
    @Volatile var trackMemory: TrackMemoryStore = InMemoryTrackMemory()
}
