package gallery.saver

import androidx.media3.common.util.ParsableByteArray

/** The state of one PGS subtitle cue while its sections are read (palette, bitmap, position). */
class PgsCueBuilder {
    @JvmField
    val bitmapData = ParsableByteArray()

    @JvmField
    val colors = IntArray(256)

    @JvmField
    var colorsSet = false

    @JvmField
    var planeWidth = 0

    @JvmField
    var planeHeight = 0

    @JvmField
    var bitmapX = 0

    @JvmField
    var bitmapY = 0

    @JvmField
    var bitmapWidth = 0

    @JvmField
    var bitmapHeight = 0
}
