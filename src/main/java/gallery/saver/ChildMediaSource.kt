package gallery.saver

import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener

/**
 * What a composite media source gives the listener that forwards its child sources' events: the
 * dispatchers for a window and period, and the mapping of a child's periods, windows and times
 * onto its own.
 */
interface ChildMediaSource {
    fun createEventDispatcher(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?): MediaSourceEventListener.EventDispatcher

    fun createDrmEventDispatcher(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?): DrmSessionEventListener.EventDispatcher

    fun getMediaPeriodIdForChildMediaPeriodId(childSourceId: Any?, mediaPeriodId: MediaSource.MediaPeriodId): MediaSource.MediaPeriodId?

    fun getWindowIndexForChildWindowIndex(childSourceId: Any?, windowIndex: Int): Int

    fun getMediaTimeForChildMediaTime(childSourceId: Any?, mediaTimeMs: Long, mediaPeriodId: MediaSource.MediaPeriodId?): Long
}
