/*
 * Runs an endless polling loop over the owner's shared taskIds list: each id's status is queried
 * through the owner, and for completed tasks the transcription and summarization content is
 * downloaded through the owner's client, combined into one JSON string and passed to every
 * listener registered with PollingEventManager. Ids are removed through the iterator while the
 * list is being walked. An empty list is checked again after 3 seconds, and after each pass over a
 * non-empty list the loop waits 30 seconds. The loop returns only when an exception, such as
 * cancellation, escapes it.
 */
package app.speech2

import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TaskResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import com.google.gson.JsonObject
import com.daltenix.eyeEar.utils.SdkLog as HttpDiagnostics
import com.daltenix.eyeEar.utils.JsonUtils

/**
 * 转写任务的轮询工具
 */
class TaskPollingLoop(private val owner: UploadRepository){

    suspend fun poll() {
        while (true) {
            if (owner.taskIds.isNotEmpty()) {
                /**
                 * 查询任务是否完成
                 */
                val iterator = owner.taskIds.listIterator()

                while (iterator?.hasNext() == true) {
                    val id = iterator.next()
                    // A null answer gives a null result, which counts as not completed, so the id
                    // stays in the list for the next round.
                    val result = owner.queryTranTask(TaskInfoBody(id))?.
                    let { JsonUtils.fromJson(it, TaskResult::class.java) }

                    if (result?.isCompleted() == true) {
                        // A completed task leaves the list once its content is fetched, so it is
                        // not queried again; with no listeners, its results are dropped.
                        val transcriptionUrl = result.getTranscriptionUrl()
                        val summarizationUrl = result.getSummarizationUrl()
                        //获取
                        val contents = try {
                            Pair(
                                owner.client.fetchContent(transcriptionUrl).string(),
                                owner.client.fetchContent(summarizationUrl).string()
                            )
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that the coroutine stops, instead of the
                            // cancellation being logged as a failed fetch and the loop continuing.
                            throw e
                        } catch (e: Exception) {
                            HttpDiagnostics.log(3, "fetch content failed, retry in the next round of polling", null)
                            // Skipping the removal keeps the id in the list, so both URLs are
                            // fetched again on a later pass.
                            continue
                        }
                        // Removing through the iterator rather than through the list avoids a
                        // ConcurrentModificationException on the next hasNext or next call.
                        iterator.remove()
                        val transcriptionContent = contents.first
                        val summarizationContent = contents.second
                        if (PollingEventManager.get().events.isNotEmpty()) {
                            HttpDiagnostics.log(3, "event size = ${PollingEventManager.get().events.size}", null)
                            PollingEventManager.get().events.forEach {
                                // Gson serializes the Pair as an object with first and second
                                // fields, holding the parsed transcription and the parsed
                                // summarization; the string is rebuilt once for each listener.
                                val content =
                                    JsonUtils.toJson(Pair(JsonUtils.fromJson(transcriptionContent, JsonObject::class.java), JsonUtils.fromJson(summarizationContent, JsonObject::class.java)))
                                it.onEvent(content)
                            }
                        } else {
                            HttpDiagnostics.log(
                                3, "event is empty", null
                            )
                        }
                    } else {
                        HttpDiagnostics.log(3, "waiting for the next round of polling", null)
                    }
                }
            } else {
                // 任务列表为空，等待3秒后再检查
                delay(3000)
                // This skips the 30-second wait, so an empty list is rechecked every 3 seconds.
                continue
            }
            //30s 轮询
            HttpDiagnostics.log(3, "next round of polling when wait 30s start", null)
            delay(30000)
        }
    }
}
