@file:JvmName("AddonFailureKt")

package com.lorverix.app.data.remote

/**
 * Maps anything thrown by the resolve/add path to a caller-ready sentence: an
 * [AddonFailure]'s [AddonFailure.userMessage], else the raw message, else a generic fallback.
 */
fun Throwable.toUserMessage(): String =
    (this as? AddonFailure)?.userMessage ?: message ?: "Something went wrong"
