/*
 * Singleton usable as a (String, String, String, Int?) -> Unit; calling it ignores every argument.
 */
package com.daltenix.eyeEar.apis

/**
 * 同声传译
 *
 * 空回调
 */
data object EApiCoreStartSimultaneosInterpretationOverseasTask3: (String, String, String, Int?) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String, p4: Int?) {
    }
}
