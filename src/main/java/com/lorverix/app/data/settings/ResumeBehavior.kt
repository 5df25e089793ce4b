/*
 * Choices for resuming playback: automatically, after asking, or from the start.
 */
package com.lorverix.app.data.settings

enum class ResumeBehavior { Auto, Ask, StartOver }
