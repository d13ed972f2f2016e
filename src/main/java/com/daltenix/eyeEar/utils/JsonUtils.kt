package com.daltenix.eyeEar.utils

import com.google.gson.Gson
import okhttp3.ResponseBody

/** The SDK's JSON helper (Gson). */
object JsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** null for empty text. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> fromJson(json: String?, type: Class<T>): T = (if (json.isNullOrEmpty()) null else gson.fromJson(json, type)) as T

    /** The whole body as text; null without a body. */
    @JvmStatic
    fun readString(body: ResponseBody?): String? = body?.string()
}

fun Any?.toJson(): String = JsonUtils.toJson(this)

inline fun <reified T> String.toType(): T = JsonUtils.fromJson(this, T::class.java)

inline fun <reified T> String.fromJson(): T = JsonUtils.fromJson(this, T::class.java)
