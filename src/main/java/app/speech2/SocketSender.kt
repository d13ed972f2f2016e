/*
 * Drains owner.responseQueue and writes each frame to owner.webSocket: TEXT frames go as UTF-8
 * strings and all other frame types as binary ByteStrings. The run lambda is a suspend function,
 * so it must be called from a coroutine. It returns only when iteration over the queue ends.
 */
package app.speech2

import com.daltenix.eyeEar.utils.SdkLog as HttpClientFactory
import okio.ByteString.Companion.toByteString

class SocketSender(
    private val   owner:SpeechSessionManager
) {

    /**
     * Frames with empty data are skipped. A null webSocket turns the send into a no-op through the
     * safe call.
     */
    val run = suspend {
        for (frame in owner.responseQueue.value) {
            val frameType = frame.first
            // The cast sits outside the try blocks, so a payload that is not a ByteArray ends the
            // loop with an exception.
            val data = frame.second as ByteArray
            if (data.isNotEmpty()) {
                if (frameType == FrameType.TEXT) {
                    val text = String(data, Charsets.UTF_8);

                    HttpClientFactory.log(3, "发送socket String数据:$text", null);
                    // A failed send is logged, and the loop moves on to the next frame.
                    try {

                    owner.webSocket?.send(text);

                        }catch (e:Exception){

                        e.printStackTrace()
                        HttpClientFactory.log(
                            2,
                            "kotlin.Unit",
                            "sendText Exception"
                        )

                    }
                } else {
                    val bytes = data.toByteString();

                    HttpClientFactory.log(3, "发送socket数据:$bytes", null);
                    try {
                        owner.webSocket?.send(bytes);


                    }catch (e:Exception){

                        e.printStackTrace()
                        HttpClientFactory.log(
                            2,
                            "kotlin.Unit",
                            "sendByte Exception"
                        )

                    }

                }
            }
        }
    }
}
