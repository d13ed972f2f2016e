package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import static org.junit.Assert.assertEquals;

import ai.obdanix.protocol.AudioFormat3;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.TranscriptionRequest;
import ai.obdanix.protocol.TranscriptionResult;
import cloud.CloudServiceStandIn;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import provider.ProviderConfig;
import sdk.api.ResponseObserver;

/** Audio-file transcription through AudioTranscribeProvider against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioTranscriptionTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        CloudServiceStandIn.shared();
    }

    @Test
    public void audioFileTranscriptionReportsTheUploadAndItsTranslation() throws Exception {
        CompletableFuture<TranscriptionResult> result = new CompletableFuture<>();
        TranscriptionRequest request = new TranscriptionRequest(new byte[1234], "a.wav", new LanguageCode("en-US"), null,
                new LanguageCode("de-DE"), AudioFormat3.WAV);
        ProviderConfig config = new ProviderConfig.Builder("telmeza").putOption("telmeza.token", "tok").build();
        new AudioTranscribeProvider(config).open(request, new ResponseObserver() {
            @Override public void onResponse(TranscriptionResult response) { result.complete(response); }
            @Override public void onError(Throwable throwable) { result.completeExceptionally(throwable); }
        });
        TranscriptionResult transcript = result.get(10, TimeUnit.SECONDS);
        assertEquals("transcribed 1234 bytes of wav", transcript.getSourceText());
        assertEquals("[de-DE] transcribed 1234 bytes of wav", transcript.getTargetText());
    }
}
