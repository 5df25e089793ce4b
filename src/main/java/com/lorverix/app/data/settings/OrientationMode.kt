/*
 * Screen orientation choices: landscape locked or auto-rotating.
 */
package com.lorverix.app.data.settings

enum class OrientationMode { LandscapeLocked, AutoRotate }
