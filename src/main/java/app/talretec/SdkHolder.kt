package app.talretec

import android.media.AudioManager
import android.util.Log

/**
 * Audio focus listener of the AI playback track: when focus is lost for good, the queued answer
 * audio is dropped and the request counts as released.
 */
class SdkHolder : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("PrilaZaSdk", "onAudioFocusChange: $focusChange")
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            TalreTecSdk.stopAndFlushAudioTrack(TalreTecSdk.playbackTrack)
            TalreTecSdk.focusRequested = false
        }
    }
}
