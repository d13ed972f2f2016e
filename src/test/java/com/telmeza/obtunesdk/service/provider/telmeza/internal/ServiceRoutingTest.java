package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import static org.junit.Assert.assertEquals;

import cloud.CloudServiceStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import provider.ProviderConfig;

/** Routing sends every service to the local stand-in; tokens resolve in order. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServiceRoutingTest {
    private static String base;
    private final String previousBaseUrl = System.getProperty(CloudServiceStandIn.BASE_URL_PROPERTY);
    private boolean wasRouted;
    private String previousRoute;

    /** Routed explicitly: the base-URL setting turns routing on only when its value changes. */
    @Before
    public void routeToTheStandIn() throws Exception {
        wasRouted = LangHostRouter.isEnabled();
        previousRoute = LangHostRouter.currentBaseUrl();
        String url = CloudServiceStandIn.shared().baseUrl();
        LangHostRouter.setOverride(url);
        LangHostRouter.setEnabled(true);
        base = url.replace("http://", "");
    }

    @After
    public void restoreRouting() {
        LangHostRouter.setOverride(previousRoute);
        LangHostRouter.setEnabled(wasRouted);
        if (previousBaseUrl == null) {
            System.clearProperty(CloudServiceStandIn.BASE_URL_PROPERTY);
        } else {
            System.setProperty(CloudServiceStandIn.BASE_URL_PROPERTY, previousBaseUrl);
        }
    }

    @Test
    public void serviceHostsGoToTheStandInWithPlainSchemes() {
        TokenResolver resolver = new TokenResolver(new ProviderConfig.Builder("telmeza").build());
        assertEquals("ws://" + base + "/ws/v1/asr", resolver.endpointFor(ApiService.ASR));
        assertEquals("ws://" + base + "/ws/voice/translate", resolver.endpointFor(ApiService.VOICE_TRANSLATE));
        assertEquals("http://" + base + "/v1/translate", resolver.endpointFor(ApiService.TRANSLATE));
        assertEquals("http://" + base, resolver.endpointFor(ApiService.MEMORY_CONVERSATION).replaceAll("/$", ""));
        assertEquals("https://elsewhere.example/x", LangHostRouter.routeUrl("https://elsewhere.example/x"));
    }

    @Test
    public void tokensComeFromTheServiceOptionThenTheCommonOptionThenTheApiKey() {
        ProviderConfig all = new ProviderConfig.Builder("telmeza").setApiKey("key")
                .putOption("telmeza.token", "common").putOption("telmeza.asr.token", "asr").build();
        TokenResolver resolver = new TokenResolver(all);
        assertEquals("asr", resolver.resolveToken(ApiService.ASR));
        assertEquals("common", resolver.resolveToken(ApiService.TTS));
        assertEquals("key", new TokenResolver(new ProviderConfig.Builder("telmeza").setApiKey("key").build())
                .resolveToken(ApiService.TTS));
        assertEquals("ws://h/x?a=1&token=t", TokenResolver.appendToken("ws://h/x?a=1", "t"));
    }
}
