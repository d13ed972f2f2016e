/*
 * Lazily supplies one unsupported-feature result from the SDK, selected by a fixed index, so the
 * object is only built when get is called.
 */
package app.endpoint;

import java.util.function.Supplier;

public final class ResultSupplier implements Supplier<Object> {
	public final int index;

	public ResultSupplier(int i) {
		this.index = i;
	}

	// Any index outside 0..6 falls back to the speech recognition result.
	@Override
	public final Object get() {
		// Index 3 returns the translation result and 0 returns image generation. Because the
		// switch has a default, get never falls through without a return.
		switch(index) {
			default:
				return ObtuneSdk.unsupportedSpeechRecognition();
			case 6:
				return ObtuneSdk.unsupportedSpeechSynthesis();
			case 5:
				return ObtuneSdk.unsupportedLlm();
			case 4:
				return ObtuneSdk.unsupportedAudioTranscription();
			case 3:
				return ObtuneSdk.unsupportedTranslation();
			case 2:
				return ObtuneSdk.unsupportedDocumentTranslation();
			case 1:
				return ObtuneSdk.unsupportedRealtimeRecognition();
			case 0:
				return ObtuneSdk.unsupportedImageGeneration();
		}
	}
}
