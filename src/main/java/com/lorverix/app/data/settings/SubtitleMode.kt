/*
 * Lists three subtitle modes: off unless needed, always, forced only.
 */
package com.lorverix.app.data.settings

enum class SubtitleMode { OffUnlessNeeded, AlwaysOn, ForcedOnly }
