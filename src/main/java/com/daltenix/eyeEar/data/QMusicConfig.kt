/*
 * Nested config: the android Item holds appId and privateKey, null by default, read-only from
 * outside.
 */
package com.daltenix.eyeEar.data

class QMusicConfig {
    var android: Item? = null
        private set

    inner class Item {
        var appId: String? = null
            private set

        var privateKey: String? = null
            private set
    }
}
