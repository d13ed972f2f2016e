/*
 * Flutter host activity. Configuring the engine first runs the default plugin registration, then
 * adds the SDK plugin and the voice translation plugin.
 */
package com.fentelor.kunjing.app

import app.voice.VoiceTranslatePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import prilaza.sdk.action.SdkFlutterPlugin

/** The app's start: its engine registers the app's plugins. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SdkFlutterPlugin())
        flutterEngine.plugins.add(VoiceTranslatePlugin())
    }
}
