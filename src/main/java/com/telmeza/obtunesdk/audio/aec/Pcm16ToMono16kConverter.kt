/*
 * Turns interleaved little-endian PCM16 of any rate and channel count into 16 kHz mono PCM16.
 * State is kept across calls so chunked input resamples as one continuous stream. Channels are
 * averaged per frame. Output sample n is then linearly interpolated at source position n times
 * rate divided by 16000, counted from the first sample since the last reset. Any change of rate or
 * channel count restarts that count.
 */
package com.telmeza.obtunesdk.audio.aec

import kotlin.math.roundToInt

class Pcm16ToMono16kConverter {
    private var sampleRateHz = 0
    private var channelCount = 0
    private var inputSampleCount = 0L
    private var outputSampleCount = 0L
    private var lastSample: Short? = null

    fun convert(pcm: ByteArray, sampleRateHz: Int, channelCount: Int): ByteArray {
        require(sampleRateHz > 0) { "sampleRateHz must be positive" }
        require(channelCount > 0) { "channelCount must be positive" }
        if (pcm.isEmpty()) return pcm

        if (this.sampleRateHz != sampleRateHz || this.channelCount != channelCount) {
            reset()
            this.sampleRateHz = sampleRateHz
            this.channelCount = channelCount
        }

        val bytesPerFrame = 2 * channelCount
        // Trailing bytes that do not fill a whole frame are dropped, not carried over to the next
        // call.
        val frameCount = pcm.size / bytesPerFrame
        if (frameCount == 0) return ByteArray(0)

        val mono = ShortArray(frameCount)
        var byteIndex = 0
        for (frame in 0 until frameCount) {
            var sum = 0L
            repeat(channelCount) {
                sum += readSample(pcm, byteIndex)
                byteIndex += 2
            }
            // A Long sum avoids overflow, and the division truncates toward zero: stereo samples
            // -3 and 0 give -1.
            mono[frame] = (sum / channelCount).toShort()
        }

        // Native 16 kHz input is returned without resampling, and outputSampleCount is left
        // untouched.
        if (sampleRateHz == 16_000) {
            inputSampleCount += mono.size
            lastSample = mono.last()
            return toBytes(mono)
        }

        val chunkStart = inputSampleCount
        val chunkEnd = chunkStart + mono.size
        // The last sample of the previous chunk sits at index chunkStart-1, which lets an output
        // position falling between two chunks still be interpolated.
        val interpolationStart = if (lastSample == null) chunkStart else chunkStart - 1
        val out = ArrayList<Short>((mono.size * 16_000L / sampleRateHz + 2).toInt())
        while (true) {
            // Example at 48 kHz: output n=5 maps to source position 15.0, so left is 15, right is
            // 16 and fraction is 0; at 44.1 kHz, n=1 maps to 2.75625.
            val sourcePosition = outputSampleCount.toDouble() * sampleRateHz / 16_000.0
            val left = sourcePosition.toLong()
            val right = left + 1L
            // Stops when the right neighbour has not arrived yet, so that output position is
            // produced on the next call rather than skipped.
            if (left < interpolationStart || right >= chunkEnd) break
            val leftSample = sampleAt(left, chunkStart, mono)
            val rightSample = sampleAt(right, chunkStart, mono)
            val fraction = sourcePosition - left
            val value = leftSample + (rightSample - leftSample) * fraction
            out.add(value.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            outputSampleCount++
        }

        inputSampleCount = chunkEnd
        lastSample = mono.last()
        return toBytes(ShortArray(out.size) { out[it] })
    }

    fun reset() {
        sampleRateHz = 0
        channelCount = 0
        inputSampleCount = 0
        outputSampleCount = 0
        lastSample = null
    }

    private fun sampleAt(index: Long, chunkStart: Long, mono: ShortArray): Double {
        // Reached only when lastSample is set, because interpolationStart equals chunkStart when
        // it is null.
        if (index == chunkStart - 1) return lastSample!!.toDouble()
        return mono[(index - chunkStart).toInt()].toDouble()
    }

    private fun readSample(bytes: ByteArray, offset: Int): Short {
        // The low byte is masked to unsigned while the high byte keeps its sign, giving a signed
        // little-endian sample.
        return ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort()
    }

    private fun toBytes(samples: ShortArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            val sample = samples[i].toInt()
            bytes[i * 2] = (sample and 0xff).toByte()
            bytes[i * 2 + 1] = ((sample ushr 8) and 0xff).toByte()
        }
        return bytes
    }
}
