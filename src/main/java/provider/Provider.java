/*
 * Declares the components a provider may offer, each returned as an Optional. Every component
 * getter has a default that returns Optional.empty(), so an implementation overrides only the
 * components it supports, and callers must check presence before use. Only getConfig,
 * getProviderId and getCapabilities have no default, and release defaults to doing nothing, which
 * suits providers that hold no resources.
 */
package provider;

import java.util.Optional;

import ai.obdanix.live.RealtimeApi;
import ai.obdanix.live.RemoteService;
import ai.obdanix.live.RequestHandler;
import ai.obdanix.live.SessionFactory;
import ai.obdanix.live.VoiceTranslateChannel;
import app.intent.IntentHandler;
import sdk.api.CallStarter;
import sdk.api.RecognitionApi;
import sdk.api.RecognizerFactory;
import sdk.api.SessionOpener;
import sdk.api.SessionStarter;
import sdk.api.StreamOpener;
import sdk.api.SynthesisProvider;
import sdk.api.VoiceProvider;

/**
 * 统一的能力聚合接口。
 */
public interface Provider {

    default Optional<RequestHandler> getAsrOptions() {
        return Optional.empty();
    }

    default Optional<RemoteService> getTtsOptions() {
        return Optional.empty();
    }

    default Optional<VoiceProvider> getVoiceOptions() {
        return Optional.empty();
    }

    /**
     * Has no default; AbstractProvider returns its stored config, which is never null there.
     */
    ProviderConfig getConfig();

    default Optional<SynthesisProvider> getTranslationOptions() {
        return Optional.empty();
    }

    /**
     * Has no default; AbstractProvider-based implementations take the id from their config.
     */
    String getProviderId();

    default Optional<RecognitionApi> getSessionFactory() {
        return Optional.empty();
    }

    ProviderCapabilities getCapabilities();

    default Optional<StreamOpener> getAudioOptions() {
        return Optional.empty();
    }

    default Optional<IntentHandler> getImageOptions() {
        return Optional.empty();
    }

    default Optional<SessionStarter> getLlmOptions() {
        return Optional.empty();
    }

    default Optional<VoiceTranslateChannel> getMemoryOptions() {
        return Optional.empty();
    }

    default Optional<SessionOpener> getStreamingOptions() {
        return Optional.empty();
    }

    default Optional<RealtimeApi> getSynthesisOptions() {
        return Optional.empty();
    }

    default Optional<RecognizerFactory> getRecognitionOptions() {
        return Optional.empty();
    }

    default Optional<CallStarter> getInterpretationOptions() {
        return Optional.empty();
    }

    default Optional<SessionFactory> getMultimodalOptions() {
        return Optional.empty();
    }

    /**
     * 释放 Provider 持有的资源。
     */
    default void release() {
        // default no-op
    }
}
