/*
 * Uploads local files to an object store by multipart form post, using temporary upload
 * credentials cached in the local config, and hands back the public URL that the store should
 * serve them from. Audio uploads feed a transcription request whose JSON reply gives a task id,
 * which is kept in taskIds; task state is then fetched by id. The config, read and written through
 * AppGlobals, is the shared state: register saves keys, the two refresh methods save credentials,
 * and each upload reads them again after any refresh. Building the repository also starts a
 * polling loop on an IO scope.
 */
package app.speech2

import app.api.SpeechConfig2
import app.api.SpeechService
import app.store.KeyStore as AppGlobals
import com.daltenix.eyeEar.utils.logI3
import app.network.MediaTypes
import com.daltenix.eyeEar.utils.JsonUtils
import com.daltenix.eyeEar.data.MeetBody
import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.StsUploadResult
import com.daltenix.eyeEar.data.SuccessBody
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TaskResult
import com.daltenix.eyeEar.data.TranTaskBody
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class UploadRepository {

    companion object {
        /**
         * One shared instance, built on first access; the default lazy mode locks, so concurrent
         * first calls still build it once.
         */
        val instanceLazy: UploadRepository by lazy {
            UploadRepository()
        }
    }

    /**
     * Built without locking; init is the first to use it, during construction.
     */
    private val scope by lazy(LazyThreadSafetyMode.NONE) { CoroutineScope(Dispatchers.IO) }

    /**
     * submitTask adds each task id here once, skipping ids already present.
     */
    internal val taskIds: MutableList<String> by lazy(LazyThreadSafetyMode.NONE) {
        arrayListOf<String>()
    }


    /**
     * The loop starts as soon as the instance is built and gets this repository, running on the IO
     * scope instead of the caller's thread.
     */
    init {
        scope.launch {
            TaskPollingLoop(this@UploadRepository).poll()
        }
    }

    private val api: SpeechConfig2 by lazy(LazyThreadSafetyMode.NONE) {
        NetHelper.helperLazy.createService(SpeechConfig2::class)
    }

    /**
     * The read, write and connection timeouts are all set to 180; every upload and task call below
     * goes through this client.
     */
    val client: SpeechService by lazy(LazyThreadSafetyMode.NONE) {
        object : APIClientAutoWithHost<SpeechService>(
            _srv = SpeechService::class.java,
            _hostClass = SpeechHost.SpeechManager(),
            readTimeout = 180,
            writeTimeout = 180,
            connectionTimeout = 180,
        ) {

            override fun onHttpResponse(api: SpeechService) {


            }
        }.api
    }

    val cachedIds: MutableList<String> by lazy(LazyThreadSafetyMode.NONE) {
        arrayListOf<String>()
    }


    /**
     * If the call or its data is null, the saved config is left as it was; otherwise only the
     * domestic credential field is replaced.
     */
    suspend fun refreshSts() {
        val result = api.getSts(
            "Hoinnet"
        ) as StsUploadResult?

        val config = AppGlobals.instance.readLocalConfig()
        val model = result?.data
        if (model != null) {
            AppGlobals.instance.saveLocalConfig(config.copy(stsUploadModel = model))
        }
    }

    /**
     * Same as refreshSts, but writes only the overseas credential field.
     */
    suspend fun refreshStsOverseas() {
        val result = api.getStsOverseas(
            "Hoinnet"
        ) as StsUploadResult?

        val config = AppGlobals.instance.readLocalConfig()
        val model = result?.data
        if (model != null) {
            AppGlobals.instance.saveLocalConfig(config.copy(stsUploadModelOverseas = model))
        }
    }


    /**
     * Counts as success only for a non-null reply with code 0 and non-null data; null keys are
     * stored as empty strings, and on failure nothing is saved.
     */
    suspend fun register(body: RegisterBody): Boolean {
        val result = api.register(
            "Hoinnet", body
        ) as RegisterResult?

        val code = result?.code
        val data = result?.data
        return if (result != null && code != null && code == 0 && data != null) {

            val config = AppGlobals.instance.readLocalConfig()
            AppGlobals.instance.saveLocalConfig(
                config.copy(
                    accessKey = data.accessKey ?: "",
                    refreshKey = data.refreshKey ?: "",
                )
            )

            true
        } else {
            false
        }
    }


    /**
     * The MAC is sent as the device id, and credentials are fetched only after registration has
     * saved the new keys.
     */
    suspend fun registerAccount(mac: String) {
        val RegisterBody = RegisterBody(deviceId = mac)

        if (register(RegisterBody)) {
            refreshSts()
        }
    }

    /*
        Refreshes the STS model first when it is missing or expires within 30 seconds.
     */
    suspend fun uploadFile(file: File?, contentType: String): SuccessBody {
        // These guards return an error body with no code set, so callers that check for 200 treat
        // them as failures.
        file ?: return SuccessBody(error = "file is null")

        if (!file.exists()) {
            return SuccessBody(error = "file not exist")
        }

        if (file.isDirectory) {
            return SuccessBody(error = "file is directory")
        }


        val model = AppGlobals.instance.readLocalConfig().stsUploadModel

        // Expire is compared in seconds with now minus 30: with now at 1000, an expire of 960 is
        // below 970 and triggers a refresh, while 980 does not; a missing expire counts as 0 and
        // always refreshes.
        val isExpired = (model?.expire?.toInt() ?: 0) < System.currentTimeMillis() / 1000 - 30
        val isExist = model != null
        if (!isExist || isExpired) {
            refreshSts()
        }

        // Config is read again so a model saved by refreshSts is used; if it is still missing the
        // upload stops here.
        val stsModel = AppGlobals.instance.readLocalConfig().stsUploadModel ?: return SuccessBody(
            error = "Sts Config is null"
        )

        logI3(3, msg = "queryMeet: path = ${file.absolutePath}", error = null)

        // The object key is the dir prefix and the file name; the store answers 200. The URL
        // returned on success is built from host and key.
        val meetBody = MeetBody(
            key = "${stsModel.dir ?: ""}${file.name}",
            policy = stsModel.policy ?: "",
            oSSAccessKeyId = stsModel.ossAccessKeyId ?: "",
            signature = stsModel.signature ?: "",
            success_action_status = "200",
            file = file
        )


        // Each credential goes as its own plain form part; the file part is named "file" and
        // carries the object key as its file name, and a content type that cannot be parsed gives
        // a null media type.
        val result = client.uploadToOss(
            stsModel.host ?: "",
            (meetBody.key ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.policy ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.oSSAccessKeyId ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.signature ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.success_action_status ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            MultipartBody.Part.createFormData("file", meetBody.key, file.asRequestBody(contentType.toMediaTypeOrNull()))
        )

        val responseBody = result.raw()
        return if (responseBody.isSuccessful) {
            SuccessBody(
                code = responseBody.code,
                data = "${stsModel.host}/${meetBody.key}"
            )
        } else {
            SuccessBody(error = responseBody.message)
        }
    }


    suspend fun transcribe(taskBody: TaskBody): Any? {

        // The return inside apply leaves transcribe itself, so any upload result other than 200
        // makes it return null.
        val queryResult = uploadFile(taskBody.file, "audio/wav").apply {
            if (code != 200) return null
        }

        val config = AppGlobals.instance.readLocalConfig()
        val tranTaskBody = TranTaskBody(
            lang = taskBody.lang,
            mac = config.mac,
            url = queryResult.data ?: "",
            sn = config.xdDeviceId
        )

        val result = client.submitTranTask(tranTaskBody, "Hoinnet")

        // The reply body is turned back into a JSON string for submitTask to parse.
        return JsonUtils.readString(result?.body())
    }

    /*
        input: TaskBody
        output: TranTaskId
     */
    suspend fun submitTask(taskBody: TaskBody): String {
        val any  = transcribe(taskBody)

        // A null result or an unparsable reply leaves taskResult null, and the returned id is then
        // empty.
        val taskResult = (any as String?)?.let { JsonUtils.fromJson(it, TaskResult::class.java) }

        val taskId = taskResult?.getTaskId() ?: ""

        if(!taskIds.contains(taskId)) {
            taskIds.add(taskId)
        }
        return taskId
    }


    suspend fun queryTranTask(body: TaskInfoBody): String? {

        val config = AppGlobals.instance.readLocalConfig()
        logI3(3, msg = "queryTranTask: taskID= ${body.taskId}", error = null)
        val tranTaskBody = TranTaskBody(
            taskId = body.taskId,
            sn = config.xdDeviceId,
            mac = config.mac
        )
        // Returns the raw reply text, or null when the call gives no body.
        return client.getTranTaskInfo(
            tranTaskBody,
            "Hoinnet"
        )?.string()
    }


    suspend fun uploadImage(path: String): String? {

        // The suffix test is case-sensitive: "a.png" gets image/png, while "a.PNG" or "a.gif" get
        // image/jpeg.
        val contentType = if (path.endsWith("png")) "image/png" else "image/jpeg"

        val file = File(path)
        val result = uploadFileOverseas(file, contentType)
        logI3(3, msg = "result.code = ${result.code}", error = null)
        // Any other code, including errors from the guards, yields null.
        return if (result.code == 200) {
            result.data
        } else {
            null
        }
    }


    suspend fun uploadFileOverseas(file: File?, contentType: String): SuccessBody {
        if (file == null) {
            logI3(3, msg = "file is null", error = null)
            return SuccessBody(error = "file is null")
        }

        if (!file.exists()) {
            logI3(3, msg = "file not exist", error = null)
            return SuccessBody(error = "file not exist")
        }

        if (file.isDirectory) {
            logI3(3, msg = "file is directory", error = null)
            return SuccessBody(error = "file is directory")
        }

        val model = AppGlobals.instance.readLocalConfig().stsUploadModelOverseas

        // Unlike uploadFile, credentials are refreshed on every call, whether or not they have
        // expired.
        refreshStsOverseas()

        val stsModel = AppGlobals.instance.readLocalConfig().stsUploadModelOverseas ?: return SuccessBody(
            error = "Sts Config is null"
        )

        logI3(3, msg = "queryMeet: path = ${file.absolutePath}", error = null)

        // Prefixing the millisecond clock to the name keeps keys apart for repeated uploads of the
        // same file: dir "img/" and "a.png" give "img/<millis>a.png".
        val dateTime = System.currentTimeMillis().toString()

        val meetBody = MeetBody(
            key = "${stsModel.dir ?: ""}${dateTime + file.name}",
            policy = stsModel.policy ?: "",
            oSSAccessKeyId = stsModel.ossAccessKeyId ?: "",
            signature = stsModel.signature ?: "",
            success_action_status = "200",
            file = file
        )


        val result = client.uploadToOss(
            stsModel.host ?: "",
            (meetBody.key ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.policy ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.oSSAccessKeyId ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.signature ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            (meetBody.success_action_status ?: "").toRequestBody(MediaTypes.FORM_FIELD),
            MultipartBody.Part.createFormData("file", meetBody.key, file.asRequestBody(contentType.toMediaTypeOrNull()))
        )

        // Logs the Response object's string form, not the reply body.
        logI3(3, msg = "responseBody = $result", error = null)
        val responseBody = result.raw()
        return if (responseBody.isSuccessful) {
            SuccessBody(
                code = responseBody.code,
                data = "${stsModel.host}/${meetBody.key}"
            )
        } else {
            SuccessBody(error = responseBody.message)
        }
    }

}
