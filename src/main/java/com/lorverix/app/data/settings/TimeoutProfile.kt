package com.lorverix.app.data.settings

/** Timeout profiles, each with a multiplier for the base timeouts. */
enum class TimeoutProfile(
    val multiplier: Double,
) { Normal(1.0), Patient(2.0) }
