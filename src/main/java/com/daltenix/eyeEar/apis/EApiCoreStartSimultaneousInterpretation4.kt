/*
 * Singleton usable as a five-argument Unit function with a string map second; calling it ignores
 * every argument.
 */
package com.daltenix.eyeEar.apis

/**
 * 同声传译
 *
 * 空回调
 */
data object EApiCoreStartSimultaneousInterpretation4: (String, Map<String, String>, String, Int?, String) -> Unit {
    override fun invoke(p1: String, p2: Map<String, String>, p3: String, p4: Int?, p5: String) {
    }
}
