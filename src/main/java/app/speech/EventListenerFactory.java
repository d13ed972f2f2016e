package app.speech;

import ai.obdanix.protocol.TranslationResult;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import sdk.api.VoiceListener;

/**
 * Kind 6: the translation callback of translateText. The SDK calls it on its own thread, so the
 * reply goes through the cache's main handler: the first alternative's text and the target
 * language, or OBTUNE_TRANSLATE_FAILED.
 */
public final class EventListenerFactory implements VoiceListener {
    public final TtsCache cache;
    public final MethodChannel.Result result;
    public final int kind;

    public EventListenerFactory(TtsCache cache, MethodChannel.Result result, int kind) {
        this.cache = cache;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onVoices(TranslationResult response) {
        String text = response.getAlternatives().get(0).getText();
        String targetLanguage = response.getTargetLanguage().getTag();
        cache.mainHandler.post(() -> result.success(MapsKt.mapOf(new Pair("text", text), new Pair("targetLanguage", targetLanguage))));
    }

    @Override
    public void onError(Throwable throwable) {
        cache.mainHandler.post(new ErrorReporter(result, throwable, 5));
    }
}
