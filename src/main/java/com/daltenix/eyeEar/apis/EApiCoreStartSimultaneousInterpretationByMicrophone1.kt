/*
 * Singleton usable wherever a () -> Unit is expected; calling it has no effect.
 */
package com.daltenix.eyeEar.apis

/**
 * 同声传译
 *
 * 空回调
 */
data object EApiCoreStartSimultaneousInterpretationByMicrophone1: () -> Unit {
    override fun invoke() {
    }
}
