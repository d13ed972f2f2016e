/*
 * Data shapes of the multimodal session socket. An event has optional ids and routing fields, plus
 * an optional payload made of a type and parameters.
 */
package com.daltenix.eyeEar.data

/** One event of the multimodal session socket, as sent and received. */
data class Session @JvmOverloads constructor(
    @JvmField val event_id: String? = null,
    @JvmField val session_id: String? = null,
    @JvmField val type: String? = null,
    @JvmField val response_id: String? = null,
    @JvmField val token: String? = null,
    @JvmField val sn: String? = null,
    @JvmField val tenant_code: String? = null,
    @JvmField val config_code: String? = null,
    @JvmField val assistant_id: String? = null,
    @JvmField val parent_id: String? = null,
    @JvmField val option: String? = null,
    @JvmField val id: String? = null,
    @JvmField val payload: SessionPayload? = null,
)

data class SessionPayload(val type: String, val parameters: SessionParameters)

/**
 * Text is required; the list of images may be absent.
 */
data class SessionParameters(val text: String, val images: List<ImageKeyValue>? = null)
