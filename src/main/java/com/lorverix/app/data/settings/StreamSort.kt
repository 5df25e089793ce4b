/*
 * Enumerates stream orderings, including a combined resolution-then-size ordering.
 */
package com.lorverix.app.data.settings

enum class StreamSort { SourceOrder, Resolution, Size, Name, ResolutionThenSize }
