package app.translate.policy

/** The shared instance that [TranslationCallback2] holds; the tree calls none of its members. */
object ContentTranslator
