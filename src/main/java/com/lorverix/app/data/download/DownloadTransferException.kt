package com.lorverix.app.data.download

/** A download transfer that failed. */
class DownloadTransferException(message: String) : Exception(message)
