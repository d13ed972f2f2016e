/*
 * Lists the remote services, each pairing a service id with the option key that can hold a token
 * for that service alone. Each constant also stores an endpoint key from
 * ApiEndpoints.endpointFor(id), which TokenResolver.endpointFor turns into a URL.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import app.endpoint.ApiEndpoints;

/**
 * Service identifiers with their token option keys and endpoint keys.
 */
public enum ApiService {
    VOICE_TRANSLATE("voice_translate", "telmeza.voice_translate.token"),
    INTERPRET("interpret", "telmeza.interpret.token"),
    ASR("asr", "telmeza.asr.token"),
    ASR_ONCE("asr_once", "telmeza.asr_once.token"),
    TRANSCRIBE_AUDIO("transcribe_audio", "telmeza.transcribe_audio.token"),
    TRANSLATE("translate", "telmeza.translate.token"),
    TRANSLATE_DOCUMENT("translate_document", "telmeza.translate_document.token"),
    TTS("tts", "telmeza.tts.token"),
    IMAGE_GENERATION("image", "telmeza.image.token"),
    LLM("llm", "telmeza.llm.token"),
    MULTIMODAL_CHAT("multimodal_chat", "telmeza.multimodal_chat.token"),
    /**
     * The token key here is telmeza.memory.token, not built from the id, so TokenResolver looks up
     * that exact option for this service.
     */
    MEMORY_CONVERSATION("memory_conversation", "telmeza.memory.token");

    public final String id;
    public final String tokenKey;
    public final String cacheKey;

    ApiService(String id, String tokenKey) {
        this.id = id;
        this.tokenKey = tokenKey;
        // Computed once for each constant when the enum class initializes; a blank result makes
        // TokenResolver.endpointFor return null for that service.
        this.cacheKey = ApiEndpoints.endpointFor(id);
    }
}
