/*
 * Wraps the platform AcousticEchoCanceler for one audio session and, while no quality verdict is
 * stored, passes far-end and near-end PCM to a HardwareAecQualityProbe. The canceler itself works
 * on the session inside the platform, so the onFarEnd, onNearEnd and resetFarTimeline methods only
 * forward to the probe and do nothing when there is no probe. A null result from create tells the
 * caller to use another echo canceller.
 */
package com.telmeza.obtunesdk.audio.aec

import android.content.Context
import android.media.audiofx.AcousticEchoCanceler

class HardwareAecSession private constructor(private val canceler: AcousticEchoCanceler, private val qualityProbe: HardwareAecQualityProbe?) {
    fun onFarEnd(pcm16Mono16k: ByteArray) {
        qualityProbe?.onFarEnd(pcm16Mono16k)
    }

    fun onNearEnd(pcm16Mono16k: ByteArray) {
        qualityProbe?.onNearEnd(pcm16Mono16k)
    }

    fun resetFarTimeline() {
        qualityProbe?.resetFarTimeline()
    }

    fun close() {
        // Disabling is wrapped so that an exception from the effect still lets release run.
        runCatching { canceler.enabled = false }
        canceler.release()
    }

    companion object {
        fun create(context: Context, audioSessionId: Int, logger: AecLogger): HardwareAecSession? {
            if (!AcousticEchoCanceler.isAvailable()) return null
            val storedVerdict = HardwareAecQualityProbe.storedVerdict(context)
            if (storedVerdict == "bad") {
                logger.log("ObtuneAudioAec", "stored hardware AEC verdict is bad; using LocalVQE")
                return null
            }
            // A null or throwing create gives null here, so the session is never built around a
            // missing effect.
            val canceler = runCatching { AcousticEchoCanceler.create(audioSessionId) }.getOrNull() ?: return null
            return runCatching {
                canceler.enabled = true
                // Some devices accept the enable call but leave the effect off; reading the flag
                // back catches that case, and the effect is released before returning null.
                if (!canceler.enabled) {
                    canceler.release()
                    null
                } else {
                    HardwareAecSession(
                        canceler = canceler,
                        qualityProbe = if (HardwareAecQualityProbe.storedVerdict(context) == null) {
                            HardwareAecQualityProbe(context, logger)
                        } else {
                            null
                        }
                    )
                }
            }.getOrElse {
                canceler.release()
                null
            }
        }
    }
}
