package com.lorverix.app.domain.plugins

/**
 * A remote plugin could not be run. `kind` tells a caller what went wrong, while the message is
 * a short plain-language reason.
 */
class PluginRunException(message: String, val kind: Kind = Kind.Failed) : Exception(message) {
    /**
     * Failed is the default when no kind is given.
     */
    enum class Kind { Failed, Timeout, Blocked }
}
