/*
 * Sends a JSON ping over the owner's WebSocket every 30 seconds until the owner's heartbeatActive
 * flag clears or the given scope is cancelled; session state, callback and socket are read from
 * the owner afresh on each pass.
 */
package app.speech2

import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory
import com.daltenix.eyeEar.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.UUID

class HeartbeatSender(private val owner: SpeechSessionManager) {

    /**
     * Returns at once when heartbeats are off or the scope is inactive; otherwise the first ping
     * waits 30 seconds.
     */
    suspend fun sendHeartbeats(scope: CoroutineScope) {
        if (!owner.heartbeatActive || !scope.isActive) return

        // 等待第一个心跳时间点
        delay(30_000)

        while (true) {
            HttpClientFactory.log(3, "发送心跳包", null)
            // Before a session exists the loop still ticks but sends nothing.
            if (owner.sessionCreated) {
                val location = owner.callback?.locationAction()
                val address = owner.callback?.addressAction()
                val heartbeatEventId = UUID.randomUUID().toString().replace("-", "") // 生成唯一事件ID
                val heartbeatExtra = buildMap<String, Any?> {
                    put("longitude", location?.longitude)
                    put("latitude", location?.latitude)
                    if (address != null)
                        put("address", address)
                }

                val pingMessage = buildMap<String, Any> {
                    put("type", "ping")
                    put("event_id", heartbeatEventId)
                    // The extra map is serialized on its own, so ext carries a JSON string nested
                    // inside the outer JSON.
                    put("ext", JsonUtils.toJson(heartbeatExtra))
                }

                val jsonMessage = JsonUtils.toJson(pingMessage)
                HttpClientFactory.log(3, jsonMessage, null)
                owner.webSocket?.send(jsonMessage)
            }
            // 等待下一次发送，确保协程仍然活跃且 heartbeatActive 为 true
            if (!owner.heartbeatActive || !scope.isActive) break
            delay(30_000)
        }
    }
}
