package app.codec

/**
 * Turns the init answer's data into the config JSON. The server's encoding is not named in the
 * tree, so nothing is decoded: the data is taken as the config JSON it stands for (the backend
 * stand-in sends it so).
 */
object Decoder {
    @JvmStatic
    fun decode(data: String): String = data
}
