/*
 * Choices for how video decoding uses hardware or software decoders.
 */
package com.lorverix.app.data.settings

enum class HardwareDecoding { Auto, PreferHardware, SoftwareOnly }
