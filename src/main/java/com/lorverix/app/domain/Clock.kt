package com.lorverix.app.domain

/**
 * Injectable time source.
 */
interface Clock {
    /** Current time in epoch milliseconds. */
    fun nowMs(): Long

    /** Current date as days since the epoch. */
    fun todayEpochDay(): Long
}
