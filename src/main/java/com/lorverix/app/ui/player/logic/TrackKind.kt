/*
 * Classifies each TrackInfo's kind field as either an audio or a text track.
 */
package com.lorverix.app.ui.player.logic

enum class TrackKind { AUDIO, TEXT }
