/*
 * Callback that receives a possibly null song item through onMusicSongChanged.
 */
package com.daltenix.eyeEar.interfaces

import com.tencent.qqmusic.third.api.contract.Data
import com.daltenix.eyeEar.utils.KeepClass

@KeepClass
interface IQMusicCallback {
    @KeepClass
    fun onMusicSongChanged(songItem: Data.Song?)
}
