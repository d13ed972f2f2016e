package app.speech2

/**
 * The one setting that points the backend base URLs (NetHelper, ServiceFactory, RetrofitFactory,
 * the report upload and the fixed service URLs) at another server: the system property
 * `eyeear.backend.url`, e.g. `http://127.0.0.1:PORT`. Unset, the code's own hosts stay.
 */
object BackendUrl {
    const val PROPERTY = "eyeear.backend.url"

    /** The base URL to use in place of [defaultUrl]. */
    @JvmStatic
    fun base(defaultUrl: String): String {
        val override = System.getProperty(PROPERTY)
        return if (override.isNullOrEmpty()) defaultUrl else override
    }

    /** [url] with its scheme and host replaced by the setting's, path and query kept. */
    @JvmStatic
    fun rewrite(url: String): String {
        val override = System.getProperty(PROPERTY)
        if (override.isNullOrEmpty()) return url
        val parsed = java.net.URI(url)
        val rest = (parsed.rawPath ?: "") + (parsed.rawQuery?.let { "?$it" } ?: "")
        return override.trimEnd('/') + rest
    }
}
