/*
 * Lists four theme choices, including following the system and pure black.
 */
package com.lorverix.app.data.settings

enum class ThemeMode { System, Dark, Light, PureBlack }
