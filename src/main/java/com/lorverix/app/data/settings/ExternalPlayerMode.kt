/*
 * Choices for when video is handed to an external player.
 */
package com.lorverix.app.data.settings

enum class ExternalPlayerMode { Never, Ask, Always }
