package com.daltenix.eyeEar.interfaces

import com.tencent.qqmusic.third.api.contract.Data
import annotations.CachedAudio

@CachedAudio
interface IQMusicCallback {
    /**
     * songItem is nullable; implementations must handle a null song.
     */
    @CachedAudio
    fun onMusicSongChanged(songItem: Data.Song?)
}
