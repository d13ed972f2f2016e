/*
 * Binds to the QQ Music app's third-party API service, retries on failure, performs the hi
 * handshake and caller verification, and then exposes playback, search and state queries through
 * the bound proxy. setContext must run first: it stores the application context and scheme and
 * registers the verification receiver. bindQmusic then loads keys, queues the caller's callback
 * and starts a bind cycle; failed binds are retried on the main-thread handler with growing
 * delays. onServiceConnected fills the shared proxy and connection flags, drains the queued
 * callbacks and says hi. Listeners are registered either directly after hi or later when the
 * verification broadcast reports success.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import app.store.KeyStore
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.google.gson.JsonParser
import com.tencent.qqmusic.third.api.contract.CommonCmd
import com.tencent.qqmusic.third.api.contract.Data
import com.tencent.qqmusic.third.api.contract.IQQMusicApi
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory

/**
 * Acts as its own ServiceConnection: bindQQMusicApiService receives `this`, so the connection
 * callbacks at the end of the class drive every state flag. Callers use the single instance from
 * get().
 */
class QmusicHelper: ServiceConnection {
    /**
     * Assigned in bindQmusic before the first bind attempt; startQQMusicProcess and
     * verifyCallerRequest read it and would throw if they ran before that assignment.
     */
    private lateinit var appId: String

    private lateinit var privateKye: String

    private var m_OpenAPIAppID = ""

    private var openToken: String? = null
    private var openId: String? = null
    /**
     * Built in bindQmusic from privateKye; verifyCallerRequest uses it to produce the encrypted
     * caller string.
     */
    private lateinit var openIdHelper: OpenIDHelper

    /**
     * Application context from setContext; while null, checkQQMusicInstalled returns null and the
     * public entry points report failure.
     */
    private var context: Context? = null

    var mMusicImplements: IQMusicCallback? = null

    /**
     * The proxy is set in onServiceConnected and nulled by resetConnectionState; playback methods
     * call it with ?., so while unbound they do nothing.
     */
    private var qqmusicApi: IQQMusicApi? = null
    private var curPlaySong: Data.Song? = null

    private var mScheme = ""

    /**
     * Set together with connected in onServiceConnected and cleared together in
     * resetConnectionState; the bindQmusic shortcut needs both flags plus a non-null proxy.
     */
    private var isBindQQMusicService = false

    private var connected = false

    /**
     * True from the start of a bind cycle until connect, exhaustion or unbind; while true, further
     * bindQmusic calls only queue their callbacks.
     */
    @Volatile
    private var isBinding = false
    /**
     * Index into bindRetryDelaysMs; clearBindingState and bindQmusic reset it to 0.
     */
    private var bindRetryCount = 0
    private var bindAttemptSerial = 0
    /**
     * Keeps repeated setContext calls from registering the same receiver twice.
     */
    private var receiverRegistered = false
    /**
     * Posts to the main thread, whichever thread first touches this property.
     */
    private val handler by lazy { Handler(android.os.Looper.getMainLooper()) }
    /**
     * Four retries at most: after the first failed bind, waits of 300, 800, 1500 and 2500 ms give
     * five bind attempts over 5100 ms before RETRIES_HAS_EXCEEDED is reported.
     */
    private val bindRetryDelaysMs = longArrayOf(300L, 800L, 1500L, 2500L)
    /**
     * Callers waiting on one shared bind outcome; notifyBindResult drains the list.
     */
    private val bindCallbacks = ArrayList<(Boolean, Int?) -> Unit>()
    /**
     * Lazy, so linkToDeath and unlinkToDeath see the same recipient. On death it restarts retries
     * without launching the app; bindRetryCount is 0 here because onServiceConnected cleared it.
     */
    private val deathRecipient by lazy {
        IBinder.DeathRecipient {
            logBind("binder died, reset state and schedule rebind")
            resetConnectionState()
            scheduleRetryBind(triggerQQMusicLaunch = false)
        }
    }

//========================================Singleton========================================

    companion object {
        private const val LOG_TAG = "QMusicBind"
        /**
         * These negative codes reach bind callbacks as their Int argument.
         */
        private const val NOT_INSTALL = -2
        private const val NOT_SET_CONTEXT = -1
        private const val RETRIES_HAS_EXCEEDED = -3

        private val instance: QmusicHelper by lazy { Helper.instance }

        fun get() = instance
    }

    /**
     * The singleton holds a Context field; setContext stores only the application context in it.
     */
    @SuppressLint("StaticFieldLeak")
    object Helper {
        val instance = QmusicHelper()
    }

//========================================Private Methods========================================

    private fun logBind(
        msg: String,
        isError: Boolean = false,
    ) {
        HttpClientFactory.log(
            "[QmusicHelper] $msg",
            LOG_TAG,
            isError
        )
    }

    /**
     * Ends a bind cycle without touching the connection flags.
     */
    private fun clearBindingState() {
        logBind("clearBindingState retryCount=$bindRetryCount")
        isBinding = false
        bindRetryCount = 0
    }

    /**
     * Drops the proxy and flags only; it neither unbinds nor changes isBinding.
     */
    private fun resetConnectionState() {
        logBind("resetConnectionState")
        connected = false
        isBindQQMusicService = false
        qqmusicApi = null
    }

    private fun notifyBindResult(
        success: Boolean,
        errCode: Int?,
    ) {
        // Copies the list and clears it before invoking, so a callback that calls bindQmusic again
        // queues into the fresh list and is not run or dropped by this loop.
        val callbacks = bindCallbacks.toList()
        bindCallbacks.clear()
        logBind("notifyBindResult success=$success callbackCount=${callbacks.size}")
        // Each callback is guarded, so one that throws does not stop the rest.
        callbacks.forEach { callback ->
            try {
                callback.invoke(success, errCode)
            } catch (e: Throwable) {
                HttpClientFactory.logError(e)
            }
        }
    }

    private fun startQQMusicProcess() {
        // Logs at most the last four characters of appId; minOf handles short ids, e.g. "ab" gives
        // substring(0), which is "ab".
        logBind("startQQMusicProcess, appId=${appId.substring(appId.length - minOf(4, appId.length))}, pkg=${context?.packageName}")
        try {
            CommonCmd.startQQMusicProcess(
                context,
                context?.packageName,
                appId,
                m_OpenAPIAppID,
            )
        } catch (e: Exception) {
            logBind("startQQMusicProcess exception=${e.message}", true)
            // Queued callbacks get NOT_INSTALL here; scheduleRetryBind still posts its delayed
            // retry after this returns.
            notifyBindResult(false, NOT_INSTALL)
        }
    }

    private fun verifyCallerRequest() {
        logBind("verifyCallerRequest begin, scheme=$mScheme")
        // A millisecond timestamp and the scheme are encrypted by openIdHelper. The verification
        // outcome arrives later as the "callback_verify_notify" broadcast handled by
        // activeBroadcastReceiver.
        val reqTimestamp = System.currentTimeMillis().toString()
        val expIdStr = openIdHelper.getEncryptString(reqTimestamp, mScheme)
        CommonCmd.verifyCallerIdentity(
            context,
            appId,
            context?.packageName,
            expIdStr,
            "<qqmusic_caller_id>",
            "$mScheme://xxx"
        )
    }

    /**
     * Registers the one eventListener once for each of five events. It runs after commonOpen
     * passes in sayHiAndInitData or after a successful verification broadcast.
     */
    private fun initListener() {
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_SONG_CHANGED"),
            this.eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_LIST_CHANGED"),
            this.eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_STATE_CHANGED"),
            this.eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_SONG_FAVORITE_STATE_CHANGED"),
            this.eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_LOGIN_STATE_CHANGED"),
            this.eventListener
        )
        var folderInfo = Data.FolderInfo()
        folderInfo.id = ""
        folderInfo.type = 0
        folderInfo.isSongFolder = false
    }

    /**
     * Target of the runnable posted by scheduleRetryBind; repetition comes from
     * tryBindQQMusicApiService scheduling another post when binding fails again.
     */
    private fun tryBindQQMusicApiServiceRecursively() {
        tryBindQQMusicApiService()
    }

    private fun tryBindQQMusicApiService() {
        val ct = context
        // Without a context the cycle ends at once and waiting callers get RETRIES_HAS_EXCEEDED.
        if (ct == null) {
            logBind("bind failed: context is null", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }

        bindAttemptSerial += 1
        logBind("tryBind attempt=$bindAttemptSerial retryCount=$bindRetryCount pkg=${ct.packageName}")
        // A true return only means the bind request was accepted; success is reported later from
        // onServiceConnected.
        val mServiceBinded =
            CommonCmd.bindQQMusicApiService(
                ct,
                ct.packageName,
                this
            )
        logBind("bindQQMusicApiService returned=$mServiceBinded")
        // Only the first retry, when bindRetryCount is still 0, also launches the app process.
        if (!mServiceBinded) {
            scheduleRetryBind(
                triggerQQMusicLaunch = bindRetryCount == 0,
            )
        }
    }

    private fun scheduleRetryBind(
        triggerQQMusicLaunch: Boolean,
    ) {
        // Also marks retries started from the death recipient or onBindingDied as a cycle in
        // progress, so bindQmusic queues instead of starting a parallel cycle.
        if (!isBinding) isBinding = true
        if (bindRetryCount >= bindRetryDelaysMs.size) {
            logBind("bind retry exhausted", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }

        // The delay is read before the increment: the first retry waits 300 ms and leaves the
        // count at 1.
        val delayMs = bindRetryDelaysMs[bindRetryCount]
        bindRetryCount += 1
        logBind("scheduleRetryBind #$bindRetryCount delay=${delayMs}ms startProcess=$triggerQQMusicLaunch")
        if (triggerQQMusicLaunch) startQQMusicProcess()
        // Posted to the main looper; unbindQMusic removes all pending posts.
        handler.postDelayed(
            { tryBindQQMusicApiServiceRecursively() },
            delayMs,
        )
    }

    /**
     * Reads "code" from a result bundle. Code 5 starts caller verification, code 2 is only logged,
     * and code 7 triggers loginQQMusic; these and a null bundle return false. Any other code,
     * including 0, counts as open.
     */
    private fun commonOpen(returnData: Bundle?): Boolean {
        if (returnData != null) {
            val resultCode = returnData.getInt("code")
            logBind("commonOpen code=$resultCode")
            if (resultCode == 5) {
                logBind("need verifyCallerIdentity")
                verifyCallerRequest()
            } else if (resultCode == 2) {
                logBind("api not initialized", true)
            } else if (resultCode == 7) {
                logBind("need user authentication, trigger loginQQMusic")
                CommonCmd.loginQQMusic(
                    context,
                    context?.packageName,
                    appId,
                    "$mScheme://xxx"
                )
            } else {
                logBind("commonOpen ok")
                return true
            }
        } else logBind("commonOpen returnData null", true)

        return false
    }

    /**
     * Sends the synchronous "hi" command with sdkVersionCode 10000 and the bind platform, and only
     * while bound.
     */
    private fun sayHiAndInitData() {
        if (this.isBindQQMusicService) {
            val data = Bundle()
            data.putInt("sdkVersionCode", 10000)
            data.putString("platformType", Config.BIND_PLATFORM)
            val hiResult = qqmusicApi?.execute("hi", data)
            val resultCode = hiResult?.getInt("code")
            logBind("sayHi resultCode=$resultCode platform=${Config.BIND_PLATFORM}")
            // Listeners are registered here only when commonOpen passes; on code 5 they wait for
            // the verification broadcast instead.
            if (commonOpen(hiResult).also {
                    if (it) logBind("sayHi/commonOpen passed, init listeners")
                }) {
                initListener()
            }
        }
    }

//========================================DI========================================

    private var activeBroadcastReceiver = object : BroadcastReceiver() {
        // Runs when the verification result broadcast arrives. The untyped extra is compared by
        // equals, so only a String "0" counts as success; an Int 0 would not.
        override fun onReceive(context: Context?, intent: Intent?) {
            val ret = intent?.extras?.get("ret")
            logBind("verify callback received, ret=$ret")
            if (ret == "0") {
                logBind("verify success, init listeners")
                initListener()
            } else logBind("verify failed ret=$ret", true)
        }
    }

    private val eventListener = object : IQQMusicApiEventListener.Stub(){
        //事件回调
        override fun onEvent(event: String, extra: Bundle) {
            when (event) {
                "API_EVENT_PLAY_SONG_CHANGED" -> {
                    //歌曲切换
                    val playSong = extra.getString("playSong")
                    val song = JsonUtils.fromJson(playSong, Data.Song::class.java)
                    mMusicImplements?.onMusicSongChanged(song)
                    this@QmusicHelper.curPlaySong = song
                }
                "API_EVENT_PLAY_LIST_CHANGED" -> {
                    //列表变化
                    val listSize = extra.getInt("playListSize")
                }
                "API_EVENT_PLAY_STATE_CHANGED" -> {
                    val cur = qqmusicApi?.execute("getCurrTime", null)
                    cur?.getLong("data")
                }
                "API_EVENT_SONG_FAVORITE_STATE_CHANGED" -> {
                    //我喜欢的歌曲状态变更
                }
                "API_EVENT_LOGIN_STATE_CHANGED" -> {
                    //登录态改变
                }
            }
        }
    }

//========================================Public Methods========================================

    /**
     * @return true 已安装
     * @return false 未安装
     * @return null 未设置context
     */
    fun checkQQMusicInstalled(): Boolean? {
        // Returns null only when setContext has not been called; otherwise it checks for the app
        // package through the application context.
        return context?.let { current ->
            val ctx = current.applicationContext
            if (isAppInstalled(ctx, "com.tencent.qqmusic")) {
                HttpClientFactory.logLevel(
                    3,
                    "QQ音乐已安装",
                    null
                )

                true
            } else {
                HttpClientFactory.logLevel(
                    3,
                    "QQ音乐未安装",
                    null
                )

                false
            }
        }
    }

    fun isAppInstalled(
        context: Context,
        packageName: String
    ): Boolean {
        // Any exception, such as the not-found error for an absent package, yields false.
        return try {
            // The PackageInfoFlags overload exists only from API 33; older versions use the
            // int-flag overload.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                //API 33+
                context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                context.getPackageManager().getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each call replaces context and scheme, but the receiver is registered only once, on the
     * first call's application context.
     */
    fun setContext(context: Context, scheme: String) {
        val ctx = context.applicationContext
        this.mScheme = scheme
        this.context = ctx
        if (!receiverRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction("callback_verify_notify")
            // Android 14 and later expect an export flag when a receiver is registered at runtime;
            // the three-argument overload passes one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ctx.registerReceiver(
                    activeBroadcastReceiver,
                    intentFilter,
                    2,
                )
            } else {
                ctx.registerReceiver(
                    activeBroadcastReceiver,
                    intentFilter,
                )
            }
            receiverRegistered = true
            logBind("setContext done, receiver registered, scheme=$mScheme")
        } else {
            logBind("setContext done, receiver already registered, scheme=$mScheme")
        }
    }

    fun setQMusicListener(implements: IQMusicCallback) {
        mMusicImplements = implements
    }

    fun checkQmusicConnect(): Boolean = this.connected

    /**
     * Early failures call the callback directly without queueing, in this order: missing or empty
     * private key gives -1, no context gives NOT_SET_CONTEXT, and app absent gives NOT_INSTALL.
     */
    fun bindQmusic(callback: (Boolean, Int?) -> Unit) {
        val key = KeyStore.instance.load()
        if (key.qqMusic == null || key.qqMusic.android == null || key.qqMusic.android?.privateKey.isNullOrEmpty() != false) {
            callback.invoke(false, -1)
            return
        }

        //QQ音乐是否安装
        val isQQMusicInstalled = checkQQMusicInstalled()
        if (isQQMusicInstalled == null) {
            callback.invoke(false, NOT_SET_CONTEXT)
            return
        }
        else if (isQQMusicInstalled == false) {
            callback.invoke(false, NOT_INSTALL)
            return
        }

        // An already live connection is reported at once, without starting a new cycle.
        if (isBindQQMusicService && connected && qqmusicApi != null) {
            logBind("bindQmusic shortcut success: already connected")
            callback.invoke(true, null)
            return
        }
        // The callback is queued before the isBinding check, so concurrent callers all receive the
        // outcome of the one cycle in progress.
        bindCallbacks += callback
        logBind("bindQmusic called, enqueue callback size=${bindCallbacks.size}, isBinding=$isBinding, connected=$connected")
        if (isBinding) {
            logBind("bindQmusic already in progress")
            return
        }
        isBinding = true

        bindRetryCount = 0

        // Keys come from the KeyStore; a missing value falls back to an empty string.
        this.appId = key.qqMusic.android?.appId ?: ""
        this.privateKye = key.qqMusic.android?.privateKey ?: ""

        this.openIdHelper = OpenIDHelper(this.privateKye)

        val serviceIntent = Intent("com.tencent.qqmusic.third.api.QQMusicApiService")
        serviceIntent.setPackage("com.tencent.qqmusic")
        // The first attempt runs on the caller's thread; retries run on the main thread.
        tryBindQQMusicApiService()
    }

    fun unbindQMusic() {
        // 判断 QQ音乐是否安装 start
        val isQQMusicInstalled = checkQQMusicInstalled()
        // Without a context or an installed app, unbinding is skipped entirely.
        if (isQQMusicInstalled == null)  return
        else if (isQQMusicInstalled == false) return
        // 判断 QQ音乐是否安装 end

        logBind("unbindQMusic called")
        // A retry still waiting and the death recipient would otherwise bind again.
        handler.removeCallbacksAndMessages(null)
        // unlinkToDeath throws if the recipient was never linked, for example when linkToDeath
        // failed; runCatching absorbs that.
        runCatching { qqmusicApi?.asBinder()?.unlinkToDeath(deathRecipient, 0) }
        try {
            // unbindService throws when this connection is not bound, so the error is only logged.
            context?.unbindService(this)
        } catch (e: Exception) {
            logBind("unbindQMusic exception=${e.message}", true)
        }
        resetConnectionState()
        clearBindingState()
    }

    fun playNext() {
        qqmusicApi?.execute("skipToNext", null)
    }

    fun playPrevious() {
        qqmusicApi?.execute("skipToPrevious", null)
    }

    /**
     * Codes 0 and 1030 count as success. When not connected, call supplies code 2, so the result
     * is false with "service not connected".
     */
    fun playMusic(mid: String, onResult: (Boolean, String?) -> Unit) {
        val params = Bundle()
        params.putStringArrayList("midList", arrayListOf(mid))

        call("playSongMid", params) { result ->
            val resultCode = result.getInt("code")
            val resultMsg = result.getString("error")
            onResult.invoke(resultCode == 0 || resultCode == 1030, resultMsg)
        }
    }

    fun stopMusic() {
        qqmusicApi?.execute("stopMusic", null)
    }

    fun resumePlay() {
        qqmusicApi?.execute("playMusic", null)
    }

    fun pauseMusic() {
        qqmusicApi?.execute("pauseMusic", null)
    }

    fun searchSong(keyword: String, isFirstPage: Boolean, onResult: (List<Data.Song>) -> Unit) {
        val params = Bundle()
        params.putString("keyword", keyword)
        params.putInt("searchType", 0)
        params.putBoolean("firstPage", isFirstPage)

        // commonOpen runs for its side effects, which may start verification or login. Each
        // element of the "data" JSON array is serialized again and parsed into Data.Song; a
        // non-zero code yields an empty list.
        call("search", params) { result ->
            commonOpen(result)
            val resultCode = result.getInt("code")
            if (resultCode == 0) {
                val data = result.getString("data")
                JsonParser().parse(data).asJsonArray
                val rawList = JsonUtils.fromJson(data, List::class.java)
                val songs = ArrayList<Data.Song>()
                for (item in rawList) {
                    val songJson = JsonUtils.toJson(item)
                    val song = JsonUtils.fromJson(songJson, Data.Song::class.java)
                    songs.add(song)
                }
                onResult.invoke(songs)
            } else {
                HttpClientFactory.logLevel(3, "搜索失败（$resultCode)", null)
                onResult.invoke(emptyList())
            }
        }
    }

    /**
     * When not connected, call builds a bundle with code 2 and invokes onReturn synchronously. The
     * async path returns on a binder thread. In the sync path a null result becomes an empty
     * Bundle, whose getInt("code") reads 0.
     */
    private fun call(action: String, params: Bundle? = null, async: Boolean = true, onReturn: (Bundle) -> Unit){
        val api = qqmusicApi
        if (!connected || api == null) {
            val bundle = Bundle()
            bundle.putInt("code", 2)
            bundle.putString("error", "service not connected")
            onReturn(bundle)
            return
        }

        if (async) {
            api.executeAsync(action, params, object : IQQMusicApiCallback.Stub() {
                override fun onReturn(result: Bundle) {
                    onReturn.invoke(result)
                }
            })
        } else {
            val result = api.execute(action, params)
            onReturn.invoke(result ?: Bundle())
        }
    }

    /**
     * Synchronous. The first Boolean means a context is set and the app is installed; the second
     * is true for states 1, 2, 3, 4 or 10. With no proxy, code is -1 and state is 0, so the result
     * is (true, false, null, -1).
     */
    fun qqMusicPlaybackState(onResult: (Boolean, Boolean, String?, Int?) -> Unit) {
        val isQQMusicInstalled = checkQQMusicInstalled()
        if (isQQMusicInstalled == null) {
            onResult.invoke(false, false, null, -1)
            return
        }
        else if (isQQMusicInstalled == false) {
            onResult.invoke(false, false, null, -1)
            return
        }

        val params = Bundle()

        val result = qqmusicApi?.execute("getPlaybackState", params)
        val code = result?.getInt("code") ?: -1
        val state = result?.getInt("data") ?: 0
        val message = result?.getString("error")

        HttpClientFactory.logLevel(3, "code = $code, state = $state", null)

        onResult.invoke(
            true,
            state == 4 || state == 1 || state == 2 || state == 3 || state == 10,
            message,
            code
        )
    }

    fun playMusicList(midList: ArrayList<String>, index: Int?, onResult: (Boolean, String?, Int?) -> Unit) {
        val isQQMusicInstalled = checkQQMusicInstalled()
        if (isQQMusicInstalled == null) {
            onResult.invoke(false, null, -1)
            return
        }
        else if (isQQMusicInstalled == false) {
            onResult.invoke(false, null, -1)
            return
        }

        val params = Bundle()
        params.putStringArrayList("midList", midList)
        // A null index starts at position 0; codes 0 and 1030 count as success, as in playMusic.
        params.putInt("index", index ?: 0)

        call("playSongMidAtIndex", params) { result ->
            val resultCode = result.getInt("code")
            val resultMsg = result.getString("error")
            onResult.invoke(resultCode == 0 || resultCode == 1030, resultMsg, resultCode)
        }
    }

    /**
     * Resets and restarts retries without launching the app; the count starts from 0, as left by
     * the last successful connect.
     */
    override fun onBindingDied(name: ComponentName?) {
        logBind("onBindingDied name=$name")
        resetConnectionState()
        scheduleRetryBind(triggerQQMusicLaunch = false)
    }

    /**
     * The proxy and flags are set before notifyBindResult, so callbacks that issue commands find a
     * live api. clearBindingState ends the retry cycle, and callbacks run before the hi handshake
     * and listener registration.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        logBind("onServiceConnected name=$name")
        this.qqmusicApi = IQQMusicApi.Stub.asInterface(service)
        this.isBindQQMusicService = true
        this.connected = true
        clearBindingState()
        try {
            service.linkToDeath(deathRecipient, 0)
            logBind("linkToDeath success")
        } catch (e: Exception) {
            logBind("linkToDeath failed: ${e.message}", true)
        }
        notifyBindResult(true, null)

        CommonCmd.init(Config.BIND_PLATFORM)
        sayHiAndInitData()
    }

    /**
     * Only clears state; no retry is scheduled here, because Android may reconnect the same
     * binding and call onServiceConnected again.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        logBind("onServiceDisconnected name=$name")
        resetConnectionState()
    }
}
