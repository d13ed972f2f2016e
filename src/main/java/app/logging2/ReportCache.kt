/*
 * Keeps reports that are in progress in memory, writes finished ones to a JSON file in the app's
 * files directory, and uploads that file over HTTP on a schedule. startReport puts a report in the
 * map, finishReport moves it to the file, and the loop started by enable calls flushReports.
 * flushReports sends the whole file with retries and deletes it on success. One mutex guards the
 * map, the file and the uploading flag.
 */
package app.logging2

import app.speech2.BackendUrl
import app.store.KeyStore
import com.daltenix.eyeEar.data.ReportData
import com.daltenix.eyeEar.utils.SdkLog
import com.google.gson.Gson

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ReportCache {


    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and the IO dispatcher suits
     * the blocking file and network calls made here.
     */
    @JvmField
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Also locked by startReport and finishReport; loadReports relies on its callers holding it.
     */
    internal val mutex = Mutex()


    /**
     * KeyStore.context must be set before the first access, or the non-null assertion throws.
     */
    internal val cacheFile: File by lazy { File(KeyStore.context!!.filesDir, "reports.json") }

    /**
     * Set and cleared only under the mutex, so a second flushReports returns at once instead of
     * uploading the same file twice.
     */
    private var uploading = false //是否正在上传数据

    /** The periodic upload; one runs at a time. */
    @Volatile
    var job: Job? = null

    /** Uploads the cached reports every [intervalMillis], in place of any earlier schedule. */
    fun enable(intervalMillis: Long) {
        // Cancelling the old loop does not wait for it; a flush it already started is kept from
        // overlapping by the uploading flag.
        job?.cancel()
        job = scope.launch { uploadLoop(intervalMillis) }
    }

    fun disable() {
        job?.cancel()
        job = null
    }

    // 缓存数据
    internal val reports = LinkedHashMap<String, ReportData>()


    /**
     * 将缓存的上报加载进内存
     */
    internal fun loadReports(): ArrayList<ReportData> {
        // No file means nothing is cached yet, or the last upload succeeded and deleted it.
        if (!cacheFile.exists()) return arrayListOf()
        return try {
            val json = cacheFile.readText()
            val array = Gson().fromJson(json, Array<ReportData>::class.java)
            // Gson yields null for empty text, so an empty file also gives an empty list.
            ArrayList(array?.toList() ?: emptyList())
        } catch (e: Exception) {
            // Unreadable or malformed content gives an empty list instead of an exception, and the
            // file is left as it is.
            arrayListOf()
        }
    }

    /**
     * 刷新缓存，上传缓存
     *
     */
    internal suspend fun flushReports() {
        mutex.withLock {
            // 正在上传，退出
            if (uploading) {
                return
            }
            uploading = true
        }

        // The file is read under the lock so a write in progress from finishReport is never seen
        // half-done.
        val reports = mutex.withLock {
            loadReports()
        }

        if (reports.isEmpty()) {
            mutex.withLock {
                uploading = false
            }
            return
        }

        // The upload runs outside the lock, so starting and finishing reports is not blocked
        // during retries.
        var success = false
        try {
            success = uploadReports(reports)
        } finally {
            // Without NonCancellable, a cancelled job could not take the lock here, and uploading
            // would stay true, stopping every later flush.
            withContext(NonCancellable) {
                mutex.withLock {
                    if (success) {
                        // A failed batch stays on disk for the next run of the loop.
                        cacheFile.delete()
                    }
                    uploading = false
                }
            }
        }
    }



    /**
     * 上传缓存的上报，最多尝试5次，每次失败后等待时间加倍
     *
     * @return 是否上传成功
     */
    private suspend fun uploadReports(reports: ArrayList<ReportData>): Boolean {
        // The waits after failures are 1, 2, 4, 8 and 16 seconds, about 31 seconds in all,
        // including one wait after the fifth failure.
        var delayMillis = 1000L
        repeat(5) {
            val successful = try {
                val json = Gson().toJson(reports)
                val baseUrl = BackendUrl.base(if (KeyStore.instance.testEnv) {
                    SdkLog.log(3, "debug url", "ChatApi")
                    "http://test-api.example"
                } else {
                    SdkLog.log(3, "product url", "ChatApi")
                    "https://api.example"
                })
                val url = "$baseUrl/data/upload/hm2"
                val request = Request.Builder().url(url).post(
                    json.toRequestBody("application/json".toMediaType())
                ).build()
                val client = OkHttpClient()
                val response = client.newCall(request).execute()
                SdkLog.log(3, "数据上报：$json", "StaticData")
                // A non-2xx status counts as a failure and is retried, the same as an exception.
                val success = response.isSuccessful
                response.close()
                success
            } catch (e: Exception) {
                false
            }
            if (successful) {
                return true
            }
            delay(delayMillis)
            delayMillis *= 2
        }
        return false
    }
}
