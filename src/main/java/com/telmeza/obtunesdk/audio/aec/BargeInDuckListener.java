/*
 * Turns each barge-in on/off signal into one far-end gain value and applies that same value to the
 * VQE processor and the playback gain controller, so the two never disagree.
 */
package com.telmeza.obtunesdk.audio.aec;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * barge-in 状态回调：开启时把 far 播放增益降到 {@code config.getDuckingGain()}，关闭时恢复为 1.0；
 * 增益同时写入 {@link LocalVqeProcessor#setFarPlaybackGain} 与播放增益控制器，并记录日志。
 */
public final class BargeInDuckListener extends Lambda<Unit> implements Function1<Boolean, Unit> {
    public final AecConfig config;
    public final LocalVqeProcessor processor;
    public final ObtuneAudioAec aec;

    public BargeInDuckListener(AecConfig config, LocalVqeProcessor processor, ObtuneAudioAec aec) {
        // Arity 1 matches the single Boolean argument of Function1.
        super(1);
        this.config = config;
        this.processor = processor;
        this.aec = aec;
    }

    @Override
    public final Unit invoke(Boolean o) {
        // Unboxing means a null argument throws NullPointerException before any gain is changed.
        boolean inDuck = o;
        float gain = inDuck ? config.getDuckingGain() : 1.0f;
        processor.setFarPlaybackGain(gain);
        aec.playbackGainController.setGain(gain);
        aec.logger.log("ObtuneAudioAec", "barge-in duck " + (inDuck ? "ON" : "OFF"));
        return Unit.INSTANCE;
    }
}
