package com.telmeza.obtunesdk.audio.aec

/**
 * Volume interface for the barge-in duck loop. Scoped strictly to
 * `setGain(Float)`.
 */
fun interface PlaybackGainController {
    /**
     * Sets the playback gain to [volume]; 1.0 is full volume.
     */
    fun setGain(volume: Float)
}
