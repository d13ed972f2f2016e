package app.translate.policy;

/**
 * Holds the shared {@link ContentTranslator} instance.
 */
public interface TranslationCallback2 {

    /**
     * Interface fields are implicitly public static final, so this is a shared constant.
     */
    ContentTranslator defaultTranslator = ContentTranslator.INSTANCE;
}
