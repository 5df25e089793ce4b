/*
 * Decides whether a manifest is an upgrade and when the next automatic check is due.
 */
package com.lorverix.app.data.update

/**
 * 版本比对 + 自检间隔（纯函数，无副作用，便于测试）。
 */
object UpdatePolicy {
    /** 自动检查更新的间隔：12 小时。 */
    const val CHECK_INTERVAL_MS = 12L * 3600L * 1000L

    /** 远端是否比已装版本新。只认 versionCode（整数，升得上去），忽略 versionName（人看的）。 */
    fun isNewer(installedCode: Long, manifest: UpdateManifest): Boolean =
        manifest.versionCode > installedCode

    /** 是否该自动检查：已启用，且从未检查过、时钟回拨或已过间隔。 */
    fun shouldAutoCheck(enabled: Boolean, nowMs: Long, lastCheckMs: Long): Boolean {
        if (!enabled) return false
        // Example: last check at 1,000 and now 43,201,000 gives a difference of exactly
        // 43,200,000, which returns true.
        return lastCheckMs <= 0L || nowMs < lastCheckMs || nowMs - lastCheckMs >= CHECK_INTERVAL_MS
    }
}
