package app.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object MediaTypes {
    /** A plain form field of a multipart upload. */
    @JvmField
    val FORM_FIELD: MediaType = "text/plain".toMediaType()
}
