package telmeza;

import provider.AbstractProvider;
import provider.ProviderConfig;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaAsrEngine;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaImageGenerator;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaIntentRecognizer;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaSpeechRecognitionService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaTranscribeProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaTranslator;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TelmezaTtsService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.DocumentTranslationService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.InterpretProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.LlmChatProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.MemoryConversationService;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.MultimodalChatProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TokenResolver;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceCloneClient;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateProvider;

public final class TelmezaProvider extends AbstractProvider {

    private final TokenResolver connection;

    /**
     * Goes through the private constructor so one resolver can be passed to the services and also
     * stored.
     */
    public TelmezaProvider(ProviderConfig configuration) {
        this(configuration, new TokenResolver(configuration));
    }

    // Wire all services to the same shared connection.
    private TelmezaProvider(ProviderConfig cfg, TokenResolver connection) {
        super(
                cfg,
                new TelmezaAsrEngine(cfg, connection),
                new TelmezaSpeechRecognitionService(new TelmezaAsrEngine(cfg, connection)),
                new TelmezaTranslator(cfg, connection),
                new DocumentTranslationService(cfg, connection),
                new TelmezaTtsService(cfg, connection),
                new InterpretProvider(cfg, connection),
                new LlmChatProvider(cfg, connection),
                new TelmezaImageGenerator(cfg, connection),
                new VoiceTranslateProvider(cfg, connection),
                new MultimodalChatProvider(cfg, connection),
                new TelmezaIntentRecognizer(cfg, connection),
                new MemoryConversationService(cfg, connection),
                new VoiceCloneClient(cfg, connection),
                new TelmezaTranscribeProvider(cfg, connection)
        );
        this.connection = connection;
    }

    @Override
    public void release() {
        // Services are released first, so none still uses the resolver when it is released.
        super.release();
        connection.release();
    }
}
