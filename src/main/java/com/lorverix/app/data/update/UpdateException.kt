package com.lorverix.app.data.update

import java.io.IOException

/** An update failure with a descriptive message. */
class UpdateException(message: String) : IOException(message)
