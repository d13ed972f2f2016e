/*
 * Holds one song's mid and name, with optional singer, album and duration in seconds.
 */
package com.daltenix.eyeEar.helpers.qmusic

data class QMusicSong(
    val mid: String,
    val name: String,
    val singer: String?,
    val album: String?,
    val durationSec: Long?,
)
