package com.lorverix.app.data.settings

/** Default video aspect behaviour. */
enum class AspectMode { Fit, Fill, Stretch, Ratio16x9, Ratio4x3 }
