package com.daltenix.eyeEar.data

/** One tracking record, reported after a synthesis. */
data class TrackBody(val tid: String?, val time: Long = System.currentTimeMillis()) {
    companion object {
        fun fromId(tid: String?): TrackBody = TrackBody(tid)
    }
}
