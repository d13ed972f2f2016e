package app.endpoint;

import java.util.function.Supplier;

/**
 * Each index yields a fixed unsupported-service result. Renumbering changes which error callers
 * get, and index 0 means image generation.
 */
public final class ResultSupplier implements Supplier<Object> {
	public final int index;

	public ResultSupplier(int i) {
		this.index = i;
	}

	// Any index outside 0..6 falls back to the speech recognition result.
	@Override
	public final Object get() {
		switch(index) {
			default:
				return ServiceResult.unsupportedSpeechRecognitionError();
			case 6:
				return ServiceResult.unsupportedSpeechSynthesisError();
			case 5:
				return ServiceResult.unsupportedLlmError();
			case 4:
				return ServiceResult.unsupportedAudioTranscription();
			case 3:
				return ServiceResult.unsupportedTranslationError();
			case 2:
				return ServiceResult.unsupportedDocumentTranslationError();
			case 1:
				return ServiceResult.unsupportedRealtimeRecognitionError();
			case 0:
				return ServiceResult.unsupportedImageGenerationError();
		}
	}
}
