/*
 * Creates recognition sessions that all share one AsrEngine, passing each session its own config
 * and listener. release releases that shared engine, so it applies to every session created from
 * this factory.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.Objects;

import ai.obdanix.protocol.SpeechRecognitionConfig;
import sdk.api.RecognitionEventListener;
import sdk.api.RecognitionSession;
import sdk.api.RecognizerFactory;

import provider.Releasable;

/** Recognizer factory backed by the speech recognition API. */
public final class SpeechRecognitionService implements RecognizerFactory, Releasable {
    private final AsrEngine engine;

    public SpeechRecognitionService(AsrEngine engine) {
        this.engine = Objects.requireNonNull(engine, "speechRecognitionApi cannot be null");
    }

    @Override
    public RecognitionSession createSession(SpeechRecognitionConfig config, RecognitionEventListener listener) {
        return new RecognitionSession(
                engine,
                config,
                listener
        );
    }

    @Override
    public void release() {
        engine.release();
    }
}
