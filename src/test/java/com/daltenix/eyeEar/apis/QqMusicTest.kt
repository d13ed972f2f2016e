/*
 * Exercises EApiCore's QQ Music remote control under Robolectric, with music as the service it
 * binds to. configure stores a key result holding the appId and private key, routes the service
 * intent to music and calls qMusicSetup before each test. Tests then install the package or leave
 * it out, bind, and check EApiCore's callbacks against what music recorded. The bind test idles
 * the main looper before reading the bind result.
 */
package com.daltenix.eyeEar.apis

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.store.KeyStore
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.utils.JsonUtils
import com.tencent.qqmusic.third.api.contract.CommonCmd
import com.tencent.qqmusic.third.api.contract.Data
import com.tencent.qqmusic.third.api.contract.QQMusicStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** EApiCore's QQ Music remote control, bound to the stand-in of the QQ Music app. */
@RunWith(RobolectricTestRunner::class)
class QqMusicTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val core get() = EApiCore.get()
    /**
     * Two songs, m1 and m2, that play and search work against.
     */
    private val music = QQMusicStandIn().add("m1", "Moon Song", "Ann").add("m2", "Sun Song", "Bob")

    @Before
    fun configure() {
        KeyStore.instance.keyResult = JsonUtils.fromJson(
            """{"qqMusic":{"android":{"appId":"app-1","privateKey":"key-1"}}}""", KeyResult::class.java)
        // Any bind of the service action in that package resolves to music.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CommonCmd.SERVICE_ACTION).setPackage(CommonCmd.PACKAGE),
            ComponentName(CommonCmd.PACKAGE, "QQMusicApiService"), music)
        core.qMusicSetup(app, "demo")
    }

    @Test
    fun bind_play_control_search_and_unbind() {
        // Without this package installed, bindQmusic fails at once with -2, as the test below
        // shows.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CommonCmd.PACKAGE })
        val songs = CopyOnWriteArrayList<String>()
        core.setQMusicListener(object : IQMusicCallback {
            override fun onMusicSongChanged(songItem: Data.Song?) { songs.add(songItem!!.title) }
        })
        var bound: Pair<Boolean, Int?>? = null
        core.bindQmusic { ok, code -> bound = ok to code }
        idle()
        // true with no code means bound, and the first action music recorded must be "hi".
        assertEquals(true to null, bound)
        assertTrue(core.checkQmusicIsConnect())
        assertEquals("hi", music.actions().first())

        var played: Boolean? = null
        core.playMusic("m2") { ok, _ -> played = ok }
        assertEquals(true, played)
        assertEquals("m2", music.currentMid())
        // The list starts at index 1 (m2) and playPrevious moves to m1; each change reaches the
        // listener, so m2 shows twice, from playMusic and the list, before m1.
        core.playMusicList(arrayListOf("m1", "m2"), 1) { _, _, _ -> }
        core.playPrevious()
        assertEquals("m1", music.currentMid())
        assertEquals(listOf("Sun Song", "Sun Song", "Moon Song"), songs)

        core.pauseMusic()
        assertFalse(playing())
        core.resumePlay()
        assertTrue(playing())

        var found: Any? = null
        // Searching "Moon" must find m1 alone.
        core.searchSong("Moon", true) { found = it }
        assertEquals(listOf("m1"), (found as List<*>).map { (it as Data.Song).mid })

        core.unbindQMusic()
        assertFalse(core.checkQmusicIsConnect())
    }

    @Test
    fun bind_failsWhenQqMusicIsNotInstalled() {
        var bound: Pair<Boolean, Int?>? = null
        core.bindQmusic { ok, code -> bound = ok to code }
        assertEquals(false to -2, bound)
    }

    @Test
    fun playAndSearch_answerWhileNoServiceIsConnected() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CommonCmd.PACKAGE })
        var played: Pair<Boolean, String?>? = null
        core.playMusic("m1") { ok, message -> played = ok to message }
        var listPlayed: Any? = null
        core.playMusicList(arrayListOf("m1"), 0) { ok, _, _ -> listPlayed = ok }
        var found: Any? = null
        core.searchSong("Moon", true) { found = it }
        // Each call still answers while nothing is bound: playMusic with false and "service not
        // connected", the list with false, and search with an empty list.
        assertEquals(false to "service not connected", played)
        assertEquals(false, listPlayed)
        assertEquals(emptyList<Any>(), found)
    }

    @Test
    fun unbind_cancelsTheRetryOfABindStillWaiting() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = CommonCmd.PACKAGE })
        // The service action cannot be bound, so bindQmusic stays in its retries.
        shadowOf(app).declareActionUnbindable(CommonCmd.SERVICE_ACTION)
        // As on a phone: a connection that never bound is not registered.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        var bound: Pair<Boolean, Int?>? = null
        core.bindQmusic { ok, code -> bound = ok to code }
        core.unbindQMusic()
        // Retries left waiting would keep binding and, once used up, report -3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // bound staying null shows no retry answered after unbindQMusic.
        assertNull(bound)
        assertFalse(core.checkQmusicIsConnect())
    }

    private fun playing(): Boolean {
        var state: Boolean? = null
        // Reads the second value of the playback-state callback; !! fails if the callback has not
        // run before the call returns.
        core.qqMusicPlaybackState { _, isPlaying, _, _ -> state = isPlaying as Boolean }
        return state!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
