package com.lorverix.app.data.plugins

import java.net.UnknownHostException

/**
 * Signals an address that must not be reached. A UnknownHostException subtype,
 * so existing "host could not be resolved" handling applies unchanged.
 */
class BlockedAddressException(message: String) : UnknownHostException(message)
