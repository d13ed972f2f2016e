package com.daltenix.eyeEar.interfaces

import android.location.Location
import com.daltenix.eyeEar.types.MGVADState
import com.daltenix.eyeEar.utils.KeepClass

/**
 * Every callback is abstract, so an implementer must supply all of them, including the VAD and
 * intention hooks.
 */
@KeepClass
interface IAbaseSmart {
    /**
     * 当连接失败时触发此回调方法
     *
     * @param code 错误代码，表示连接失败的具体错误码
     * @param reason 错误原因，提供关于连接失败的详细信息
     */
    @KeepClass
    fun onFailure(code: Int, reason: String)

    /*audio data*/
    /**
     * 接收音频数据的回调方法
     * 当接收到音频数据时，此方法将被调用
     *
     * @param bytes 接收到的音频数据，字节数组形式
     */
    @KeepClass
    fun onAudioData(bytes: ByteArray)

    /**
     * 接收到最后一个音频数据时的回调方法
     *
     * @param text 伴随最后一个音频数据的文本信息
     */
    @KeepClass
    fun onAudioDataFinished(text: String)

    /**
     * 当连接关闭时调用此回调方法
     *
     * @param code 连接关闭的状态码
     * @param reason 连接关闭的原因
     */
    @KeepClass
    fun onClosed(code: Int, reason: String)

    /**
     * Must return a non-null String; return an empty value rather than null.
     */
    @KeepClass
    fun addressAction(): String

    /**
     * May return null when no Location is available, so callers must check.
     */
    @KeepClass
    fun locationAction(): Location?

    /**
     * 当语音活动状态改变时调用此方法
     *
     * @param vadState 表示当前语音活动状态
     * @param secondTimestamp 变化的时间戳，以秒为单位
     */
    @KeepClass
    fun onVADStateChanged(vadState: MGVADState, secondTimestamp: Long)

    /**
     * 当语音活动检测完成时调用此方法
     */
    @KeepClass
    fun onVADCompleted()

    /**
     * 处理接收到的消息
     *
     * @param jsonText 接收到的消息内容，以JSON格式表示
     */
    @KeepClass
    fun onMessage(jsonText: String)

    /**
     * 当消息处理完成时调用此方法
     *
     * @param text 消息内容
     */
    @KeepClass
    fun onMessageFinished(text: String)

    /**
     * 处理意图动作的方法
     *
     * @param type 意图动作的类型
     * @param json 与意图动作相关的JSON格式数据
     */
    @KeepClass
    fun onIntentionAction(type: String, json: String)
}
