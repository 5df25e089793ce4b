package com.lorverix.app.domain.sync

/** A scraper source as it exists on the sync server. */
public data class RemoteSource(val url: String, val enabled: Boolean)
