/*
 * TelmezaProvider builds an AbstractProvider from one configuration. It creates a single
 * TokenResolver and passes it, with the configuration, to each service client given to the
 * superclass. The speech recognition service wraps its own AsrEngine, which is a separate instance
 * from the first AsrEngine argument, but both use the same resolver. release runs the superclass
 * release before releasing the resolver.
 */
package telmeza;

import provider.AbstractProvider;
import provider.ProviderConfig;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.AsrEngine;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.ImageGenerator;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.IntentRecognizer;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.SpeechRecognitionService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.AudioTranscribeProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TranslateClient;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TtsService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.DocumentTranslationService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.InterpretProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.LlmChatProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.MemoryConversationService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.MultimodalChatProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TokenResolver;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceCloneClient;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateProvider;

public final class TelmezaProvider extends AbstractProvider {

    /**
     * Stored so that release can free the resolver every service was built with.
     */
    private final TokenResolver connection;

    public TelmezaProvider(ProviderConfig configuration) {
        // A constructor cannot keep a local value before calling super. Delegating to the private
        // constructor lets one resolver instance be passed to super and also stored in connection.
        this(configuration, new TokenResolver(configuration));
    }

    // Wire all services to the same shared connection.
    private TelmezaProvider(ProviderConfig cfg, TokenResolver connection) {
        super(
                cfg,
                new AsrEngine(cfg, connection),
                new SpeechRecognitionService(new AsrEngine(cfg, connection)),
                new TranslateClient(cfg, connection),
                new DocumentTranslationService(cfg, connection),
                new TtsService(cfg, connection),
                new InterpretProvider(cfg, connection),
                new LlmChatProvider(cfg, connection),
                new ImageGenerator(cfg, connection),
                new VoiceTranslateProvider(cfg, connection),
                new MultimodalChatProvider(cfg, connection),
                new IntentRecognizer(cfg, connection),
                new MemoryConversationService(cfg, connection),
                new VoiceCloneClient(cfg, connection),
                new AudioTranscribeProvider(cfg, connection)
        );
        this.connection = connection;
    }

    @Override
    public void release() {
        super.release();
        // Runs after the superclass release.
        connection.release();
    }
}
