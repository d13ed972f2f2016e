/*
 * Exposes microphone capture as an InputStream of 16 kHz mono 16-bit PCM. The first array read
 * starts recording unless the stream was closed, and start can also be called directly; either way
 * the recorder and the optional file output are created only once. Each positive read is copied to
 * the output file when setOutputFile was called before the recorder was created. close stops and
 * releases the recorder, flushes the file, and then runs the close callback registered through
 * onEventChange.
 */
package com.daltenix.eyeEar.steam

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.daltenix.eyeEar.utils.KeepClass
import com.daltenix.eyeEar.utils.FileUtil as PathUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.log10
import app.store.KeyStore

@KeepClass
class MicroRecordStream : InputStream() {
    /**
     * Set by close so that later reads never restart recording.
     */
    private var isClosed = false

    // 输出文件相关

    private var fileOutputStream: FileOutputStream? = null
    private var outputFile: File? = null
    private var isRecordingToFile = false

    private var mAudioRecord: AudioRecord? = null
    private var isStarted = false
    private var mStart: (() -> Unit)? = null
    private var mClose: (() -> Unit)? = null

    init {
        // 创建输出文件
        val cacheDir: File? = KeyStore.context?.cacheDir
        val realPath: String = PathUtils.join(cacheDir?.absolutePath ?: "", System.currentTimeMillis().toString() + ".pcm")
        outputFile = File(realPath)
    }

    /**
     * Single-byte reads are unsupported; callers must use the array overload.
     */
    override fun read(): Int {
        throw UnsupportedOperationException()
    }

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        if (!isStarted && !isClosed) {
            start()
            isStarted = true
        }

        try {
            // Yields -2 when no recorder exists, such as after close; otherwise it is the byte
            // count or AudioRecord's negative error code.
            val readSize: Int = mAudioRecord?.read(b!!, off, len) ?: -2

            // 写入到文件
            if (readSize > 0 && isRecordingToFile && fileOutputStream != null) {
                fileOutputStream!!.write(b, off, readSize)
            }

            return readSize
        } catch (e: Exception) {
            Log.e("MicroRecordStream", "读取音频数据失败", e)
            throw e
        }
    }

    private fun calculateDecibels(buffer: ByteArray, bytesRead: Double): Double {
        var sum = 0L
        for (b in buffer) {
            sum += b * b
        }
        val average = sum / bytesRead
        return 10 * log10(average)
    }

    /**
     * Errors are logged rather than thrown, and finally runs the close callback even if releasing
     * fails.
     */
    override fun close() {
        try {
            if (mAudioRecord != null) {
                try {
                    // stop throws IllegalStateException on a recorder that never started; catching
                    // it keeps release running.
                    mAudioRecord!!.stop()
                } catch (e: IllegalStateException) {
                    Log.e("MicroRecordStream", "停止录音失败", e)
                }
                mAudioRecord!!.release()
            }

            isStarted = false
            isClosed = true
            mAudioRecord = null

            // 关闭文件输出流
            fileOutputStream?.let {
                it.flush()
                it.close()
            }
            fileOutputStream = null
            // Mirroring stays off after close until setOutputFile is called again.
            isRecordingToFile = false
        } catch (e: Exception) {
            Log.e("MicroRecordStream", "关闭资源时出错", e)
        } finally {
            if (mClose != null) {
                mClose!!.invoke()
            }
        }
    }

    /**
     * 设置录音开关回调
     */
    fun onEventChange(start: () -> Unit, close: () -> Unit): MicroRecordStream {
        mStart = start
        mClose = close
        return this
    }

    /**
     * 设置录音到文件输出（不自动开始录音）
     */
    fun setOutputFile(filePath: String): MicroRecordStream {
        // Takes effect only if called before the recorder is created by start or by the first
        // read.
        this.outputFile = File(filePath)
        this.isRecordingToFile = true
        return this
    }

    /**
     * 外部手动启动录音
     */
    fun start(): MicroRecordStream {
        if (mAudioRecord == null) {
            // Sixteen times the platform minimum; a reported minimum of 1280 bytes gives a
            // 20480-byte buffer.
            val minBufferSize: Int = AudioRecord.getMinBufferSize(
                NUMBER_16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ) * 16
            mAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                NUMBER_16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize
            )

            // 初始化文件输出流
            if (isRecordingToFile && outputFile != null) {
                try {
                    fileOutputStream = FileOutputStream(outputFile)
                } catch (e: Exception) {
                    Log.e("MicroRecordStream", "创建文件输出流失败", e)
                    // A failed file open disables mirroring, but recording still continues.
                    isRecordingToFile = false
                }
            }
        }

        mAudioRecord!!.startRecording()
        // Set here too, so a manual start stops read from starting the recorder again.
        isStarted = true
        if (mStart != null) {
            mStart!!.invoke()
        }

        return this
    }

    companion object {
        private const val NUMBER_16000 = 16000
    }
}
