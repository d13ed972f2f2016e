/*
 * Holds a required ProviderConfig plus fourteen optional capability components and exposes them
 * through the Provider interface. Each shorter constructor forwards to the fifteen-argument
 * constructor and passes null for every component it does not take, so a subclass picks the
 * overload that matches what it supports. The getters wrap each field in Optional.ofNullable, so a
 * missing component reads as empty rather than null. Id and capabilities come from the config, and
 * release walks every component and releases those that implement Releasable.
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
 * 提供通用能力获取与生命周期管理的基类。
 */
public abstract class AbstractProvider implements Provider {

    /**
     * Never null, because the full constructor rejects a null config; getProviderId and
     * getCapabilities dereference it without a check.
     */
    private final ProviderConfig config;
    /**
     * This field and the ones below may each be null. The getters turn null into Optional.empty(),
     * and release skips null because null is never an instance of Releasable.
     */
    private final RecognitionApi sessionFactory;
    private final RecognizerFactory recognitionOptions;
    private final VoiceProvider voiceOptions;
    private final SessionOpener streamingOptions;
    private final SynthesisProvider translationOptions;
    private final RealtimeApi synthesisOptions;
    private final SessionFactory multimodalOptions;
    private final RequestHandler asrOptions;
    private final IntentHandler imageOptions;
    private final VoiceTranslateChannel memoryOptions;
    private final RemoteService ttsOptions;
    private final CallStarter interpretationOptions;
    private final SessionStarter llmOptions;
    private final StreamOpener audioOptions;

    /**
     * Sets only sessionFactory, voiceOptions and translationOptions; the other eleven components
     * stay null, so their getters return empty.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            VoiceProvider voiceOptions,
                            SynthesisProvider translationOptions) {
        this(config, sessionFactory, null, voiceOptions, null,
                translationOptions, null, null, null,
                null, null, null, null, null, null);
    }

    /**
     * Same as the three-component constructor, but also sets asrOptions.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            VoiceProvider voiceOptions,
                            SynthesisProvider translationOptions,
                            RequestHandler asrOptions) {
        this(config, sessionFactory, null, voiceOptions, null,
                translationOptions, null, null, null,
                null, asrOptions, null, null, null, null);
    }

    /**
     * Adds recognitionOptions and interpretationOptions to the three core components;
     * streamingOptions, synthesisOptions, llmOptions and the rest stay null.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            RecognizerFactory recognitionOptions,
                            VoiceProvider voiceOptions,
                            SynthesisProvider translationOptions,
                            CallStarter interpretationOptions) {
        this(config, sessionFactory, recognitionOptions, voiceOptions, null,
                translationOptions, null, interpretationOptions, null,
                null, null, null, null, null, null);
    }

    /**
     * Same as the previous overload, plus llmOptions.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            RecognizerFactory recognitionOptions,
                            VoiceProvider voiceOptions,
                            SynthesisProvider translationOptions,
                            CallStarter interpretationOptions,
                            SessionStarter llmOptions) {
        this(config, sessionFactory, recognitionOptions, voiceOptions, null,
                translationOptions, null, interpretationOptions, llmOptions,
                null, null, null, null, null, null);
    }

    /**
     * Adds synthesisOptions to the previous overload. Its position, between translationOptions and
     * interpretationOptions, matches the full constructor's order.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            RecognizerFactory recognitionOptions,
                            VoiceProvider voiceOptions,
                            SynthesisProvider translationOptions,
                            RealtimeApi synthesisOptions,
                            CallStarter interpretationOptions,
                            SessionStarter llmOptions) {
        this(config, sessionFactory, recognitionOptions, voiceOptions, null,
                translationOptions, synthesisOptions, interpretationOptions, llmOptions,
                null, null, null, null, null, null);
    }

    /**
     * The only constructor that assigns fields; every other constructor delegates here. Only
     * config is checked, so any component may be null.
     */
    public AbstractProvider(ProviderConfig config, RecognitionApi sessionFactory,
                            RecognizerFactory recognitionOptions,
                            VoiceProvider voiceOptions,
                            SessionOpener streamingOptions,
                            SynthesisProvider translationOptions,
                            RealtimeApi synthesisOptions,
                            CallStarter interpretationOptions,
                            SessionStarter llmOptions,
                            SessionFactory multimodalOptions,
                            RequestHandler asrOptions,
                            IntentHandler imageOptions,
                            VoiceTranslateChannel memoryOptions,
                            RemoteService ttsOptions,
                            StreamOpener audioOptions) {
        // Failing here keeps a null config from surfacing later as a NullPointerException inside
        // getProviderId or getCapabilities.
        if (config == null) {
            throw new IllegalArgumentException("config 不能为空");
        }
        this.config = config;
        this.sessionFactory = sessionFactory;
        this.recognitionOptions = recognitionOptions;
        this.voiceOptions = voiceOptions;
        this.streamingOptions = streamingOptions;
        this.translationOptions = translationOptions;
        this.synthesisOptions = synthesisOptions;
        this.interpretationOptions = interpretationOptions;
        this.llmOptions = llmOptions;
        this.multimodalOptions = multimodalOptions;
        this.asrOptions = asrOptions;
        this.imageOptions = imageOptions;
        this.memoryOptions = memoryOptions;
        this.ttsOptions = ttsOptions;
        this.audioOptions = audioOptions;
    }

    /**
     * Calls release only on components that implement Releasable and ignores the rest, including
     * null. This lets any component type be stored without a shared release contract.
     */
    private void releaseIfResource(Object candidate) {
        if (candidate instanceof Releasable) {
            ((Releasable) candidate).release();
        }
    }

    /**
     * Each component getter overrides the interface default with the stored value;
     * Optional.ofNullable maps an absent component to Optional.empty().
     */
    @Override
    public Optional<RequestHandler> getAsrOptions() {
        return Optional.ofNullable(asrOptions);
    }

    @Override
    public Optional<RemoteService> getTtsOptions() {
        return Optional.ofNullable(ttsOptions);
    }

    @Override
    public Optional<VoiceProvider> getVoiceOptions() {
        return Optional.ofNullable(voiceOptions);
    }

    @Override
    public ProviderConfig getConfig() {
        return config;
    }

    @Override
    public Optional<SynthesisProvider> getTranslationOptions() {
        return Optional.ofNullable(translationOptions);
    }

    /**
     * Delegates to the config, whose constructor has already rejected a null or blank id.
     */
    @Override
    public String getProviderId() {
        return config.getProviderId();
    }

    @Override
    public Optional<RecognitionApi> getSessionFactory() {
        return Optional.ofNullable(sessionFactory);
    }

    /**
     * Returns the config's declared flags and limits unchanged; nothing here compares them with
     * the components actually passed in.
     */
    @Override
    public ProviderCapabilities getCapabilities() {
        return config.getCapabilities();
    }

    @Override
    public Optional<StreamOpener> getAudioOptions() {
        return Optional.ofNullable(audioOptions);
    }

    @Override
    public Optional<IntentHandler> getImageOptions() {
        return Optional.ofNullable(imageOptions);
    }

    @Override
    public Optional<SessionStarter> getLlmOptions() {
        return Optional.ofNullable(llmOptions);
    }

    @Override
    public Optional<VoiceTranslateChannel> getMemoryOptions() {
        return Optional.ofNullable(memoryOptions);
    }

    @Override
    public Optional<SessionOpener> getStreamingOptions() {
        return Optional.ofNullable(streamingOptions);
    }

    @Override
    public Optional<RealtimeApi> getSynthesisOptions() {
        return Optional.ofNullable(synthesisOptions);
    }

    @Override
    public Optional<RecognizerFactory> getRecognitionOptions() {
        return Optional.ofNullable(recognitionOptions);
    }

    @Override
    public Optional<CallStarter> getInterpretationOptions() {
        return Optional.ofNullable(interpretationOptions);
    }

    @Override
    public Optional<SessionFactory> getMultimodalOptions() {
        return Optional.ofNullable(multimodalOptions);
    }

    /**
     * Releases components in field-declaration order, from sessionFactory through audioOptions.
     * The fields are not cleared, so the getters return the same instances afterwards, and a
     * second call releases them again. An object stored in two slots is released twice.
     */
    @Override
    public void release() {
        releaseIfResource(sessionFactory);
        releaseIfResource(recognitionOptions);
        releaseIfResource(voiceOptions);
        releaseIfResource(streamingOptions);
        releaseIfResource(translationOptions);
        releaseIfResource(synthesisOptions);
        releaseIfResource(multimodalOptions);
        releaseIfResource(asrOptions);
        releaseIfResource(imageOptions);
        releaseIfResource(memoryOptions);
        releaseIfResource(ttsOptions);
        releaseIfResource(interpretationOptions);
        releaseIfResource(llmOptions);
        releaseIfResource(audioOptions);
    }
}
