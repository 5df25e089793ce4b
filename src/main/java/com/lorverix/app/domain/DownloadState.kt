package com.lorverix.app.domain

/** Where a single download job is in its life. */
enum class DownloadState { Queued, Running, Paused, Done, Failed, Cancelled }
