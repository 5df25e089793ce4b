/*
 * Emits the single value 0 to the collector, then returns.
 */
package com.lorverix.app.data.repo

import kotlinx.coroutines.flow.FlowCollector

/**
 * 发出首个值 `0`。
 */
internal suspend fun FlowCollector<Int>.emitZero() {
    emit(0)
}
