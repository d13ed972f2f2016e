/*
 * Drives the language SDK through its method channel the way the Dart side does, sending calls
 * with ChannelTestBase's call helper and checking reply values and FlutterException codes. Before
 * each test the host audio bridge is installed and the routing base-URL system property is pointed
 * at a local LicenceServer. After each test the SDK is destroyed, the bridge and host routing are
 * turned off, the property is restored and the server is closed, so no test inherits another's
 * state. The licence server refuses terminal queries, so tests that need a running SDK go through
 * behindTheLicence. It calls initAsync with a fixed-token client or with one whose endpoint keys a
 * pre-filled token cache, then idles the main looper until the listener answers.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import host.HostAudioStandIn;
import app.logging.LogSink;
import app.logging.Logs;
import app.voice.HostBridgeRegistry;
import cloud.CloudServiceStandIn;
import com.fentelor.kunjing.app.ChannelTestBase;
import com.telmeza.obtunesdk.core.config.CloudConfigClient;
import com.telmeza.obtunesdk.core.config.TerminalConfigParser;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.LangHostRouter;
import io.flutter.plugin.common.FlutterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import licence.LicenceServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import provider.FixedChannelProviderFactory;
import provider.ProviderConfig;

/**
 * The obtune SDK's jobs through its channel, as the Dart side calls them: initialisation (refused
 * by the licence stand-in), auth state and refresh, test-server routing and customised content.
 * Jobs that need a running SDK begin behind the licence: the provider is registered with a token
 * the host holds, or with one an earlier good licence left in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ObtuneChannelTest extends ChannelTestBase {
    /**
     * Name of the method channel every call here is sent on; it has to match the name the plugin
     * registers, or each call goes unanswered.
     */
    private static final String SDK = "com.obdanix.language_learning_module/obtune_sdk";
    /**
     * Device id with dashes; in the cached-licence test it appears without them, as AABBCCDDEEFF,
     * in the cache keys and in the reported auth state.
     */
    private static final String DEVICE = "AA-BB-CC-DD-EE-FF";
    private static final String PRODUCT = "P1";

    private final String previousBaseUrl = System.getProperty(LangHostRouter.BASE_URL_PROPERTY);
    private LicenceServer licence;

    @Before
    public void installHostAudioAndPointAtTheLicenceServer() throws Exception {
        // The host app installs its audio transport before it initialises the language module.
        installHostAudio();
        // The server is created before the property is set because the property takes its baseUrl;
        // initialize's terminal query then lands here, as the first recorded request shows.
        licence = new LicenceServer();
        System.setProperty(LangHostRouter.BASE_URL_PROPERTY, licence.baseUrl());
    }

    private static void installHostAudio() {
        HostBridgeRegistry.install(new HostAudioStandIn());
    }

    @After
    public void tearDown() {
        // Resets the SDK so the next test's isInitialized starts false even when this test left a
        // running instance.
        ObtuneSdk.destroy();
        HostBridgeRegistry.uninstall();
        ObtuneSdk.setHostRoutingEnabled(false);
        // System.setProperty throws NullPointerException on a null value, so an absent earlier
        // value has to be cleared instead.
        if (previousBaseUrl == null) {
            System.clearProperty(LangHostRouter.BASE_URL_PROPERTY);
        } else {
            System.setProperty(LangHostRouter.BASE_URL_PROPERTY, previousBaseUrl);
        }
        // Closed last, once the property no longer points at it.
        licence.close();
    }

    /**
     * Pairs alternating keys and values, so args("accessToken", " tok-b ") gives {accessToken="
     * tok-b "}; an odd count throws ArrayIndexOutOfBoundsException on the last key and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Fails the test unless the reply carries a FlutterException, then returns its code, for
     * example OBTUNE_INVALID_ARGUMENTS.
     */
    private static String code(Reply reply) {
        assertTrue("an error reply", reply.error instanceof FlutterException);
        return ((FlutterException) reply.error).code;
    }

    /**
     * Work posted to the main looper runs only when Robolectric's shadow looper is idled, so this
     * loop idles it over and over and yields so background executors can move on, for up to 20 s
     * of wall time; the closing assert turns a timeout into a failure instead of a later null
     * read.
     */
    private static void awaitMain(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("done in time", done.getAsBoolean());
    }

    /** Registers the provider with a host-held token, as after a good licence (the stand-in refuses every licence). */
    private ObtuneSdk behindTheLicence(String token) {
        // The client is built from the token alone, so no licence request is needed to reach a
        // registered provider.
        return behindTheLicence(CloudConfigClient.create("licence", token));
    }

    /** Registers the provider through the given licence client, as the SDK's own init does. */
    private ObtuneSdk behindTheLicence(CloudConfigClient client) {
        // Holds whichever answer arrives, the SDK or a Throwable; non-null means the listener has
        // run.
        AtomicReference<Object> outcome = new AtomicReference<>();
        // A fresh single-thread executor for each call keeps init off the main thread; its outcome
        // only reaches the listener once awaitMain idles the main looper.
        ObtuneSdk.initAsync(activity, DEVICE, PRODUCT, new FixedChannelProviderFactory(),
            client, Executors.newSingleThreadExecutor(), new ResultListener() {
                @Override public void onResult(ObtuneSdk sdk) { outcome.set(sdk); }
                @Override public void onError(Throwable error) { outcome.set(error); }
            });
        awaitMain(() -> outcome.get() != null);
        // An init error is rethrown wrapped in an AssertionError so the failing test shows the
        // SDK's own cause.
        if (outcome.get() instanceof Throwable) {
            throw new AssertionError((Throwable) outcome.get());
        }
        return (ObtuneSdk) outcome.get();
    }

    @Test
    public void initializeIsRefusedByTheLicenceAndTheStateSaysSo() {
        // With no host audio bridge, initialize is rejected with OBTUNE_HOST_AUDIO_REQUIRED; the
        // bridge is then put back so the next call gets as far as the licence check.
        HostBridgeRegistry.uninstall();
        assertEquals("OBTUNE_HOST_AUDIO_REQUIRED",
            code(call(SDK, "initialize", args("deviceId", DEVICE, "productCode", PRODUCT))));
        installHostAudio();

        // A blank accessToken still leads to the terminal query, as the first request recorded by
        // the licence server shows, and that query's refusal comes back as OBTUNE_INIT_FAILED with
        // the rejection text.
        Reply refused = call(SDK, "initialize", args("deviceId", DEVICE, "productCode", PRODUCT, "accessToken", " "));

        assertEquals("OBTUNE_INIT_FAILED", code(refused));
        assertTrue(refused.error.getMessage(), refused.error.getMessage().contains("Terminal query rejected"));
        assertTrue(licence.requests.get(0), licence.requests.get(0).startsWith("POST /api/v1/license/terminal/query "));
        // After the failed init every view of the state agrees: not initialised, auth not usable,
        // no auth state map, and a refresh is refused with OBTUNE_NOT_INITIALIZED rather than
        // tried.
        assertEquals(false, call(SDK, "isInitialized", null).value);
        Map<?, ?> state = (Map<?, ?>) call(SDK, "runtimeState", null).value;
        assertEquals(false, state.get("initialized"));
        assertEquals(false, state.get("authenticationUsable"));
        assertNull(state.get("authenticationState"));
        assertEquals("OBTUNE_NOT_INITIALIZED", code(call(SDK, "refreshAuthentication", null)));
        // destroy on an SDK that never started answers with no error and leaves it uninitialised.
        Reply destroyed = call(SDK, "destroy", null);
        assertNull(destroyed.error);
        assertEquals(false, call(SDK, "isInitialized", null).value);
    }

    @Test
    public void authStateTokenUpdateAndRefreshesReachTheProvider() throws Exception {
        // A CopyOnWriteArrayList, because SDK threads may add log lines while the test thread
        // streams over the list.
        List<String> logs = new CopyOnWriteArrayList<>();
        LogSink sink = entry -> logs.add(entry.getMessage());
        ObtuneSdk.setLogSink(sink);
        try {
            ObtuneSdk sdk = behindTheLicence("tok-a");
            // Captured once; the later reads through this same reference see tok-b, so token
            // updates are visible in the provider config the SDK already holds.
            ProviderConfig config = sdk.findProvider("telmeza").get().getConfig();

            Map<?, ?> state = (Map<?, ?>) call(SDK, "runtimeState", null).value;
            assertEquals(true, state.get("initialized"));
            assertEquals(true, state.get("authenticationUsable"));
            assertEquals(false, state.get("shouldRefreshAuthentication"));
            Map<?, ?> auth = (Map<?, ?>) state.get("authenticationState");
            assertEquals("EXTERNAL_ACCESS_TOKEN", auth.get("source"));
            assertEquals("external", auth.get("identityStatus"));

            // The spaces around " tok-b " are trimmed before the token reaches both the
            // telmeza.token option and the credential source key.
            Reply updated = call(SDK, "updateAccessToken", args("accessToken", " tok-b "));
            assertEquals(true, ((Map<?, ?>) updated.value).get("authenticationUsable"));
            assertEquals("tok-b", config.getOptions().get("telmeza.token"));
            assertEquals("tok-b", config.getCredentialSource().getKey());
            // An empty token is rejected with OBTUNE_INVALID_ARGUMENTS; the earlier token stays as
            // it was.
            assertEquals("OBTUNE_INVALID_ARGUMENTS", code(call(SDK, "updateAccessToken", args("accessToken", ""))));

            // A forced refresh is not for a host-held token: the state comes back unchanged.
            assertEquals(true, ((Map<?, ?>) call(SDK, "refreshAuthentication", null).value).get("initialized"));
            assertTrue(logs.contains("refreshAuthentication skipped: external accessToken mode does not support force refresh"));
            // Unlike the forced refresh, refreshAuthenticationIfNeeded runs and logs success with
            // force=false while leaving auth usable.
            assertEquals(true, ((Map<?, ?>) call(SDK, "refreshAuthenticationIfNeeded", null).value).get("authenticationUsable"));
            assertTrue(logs.stream().anyMatch(line -> line.startsWith("refreshAuthentication success force=false")));

            // The app coming back to the foreground refreshes as needed.
            logs.clear();
            // Pausing and resuming the test activity stands for the app returning to the
            // foreground; the log list was cleared first, so the matching line must come from this
            // resume.
            controller.pause().resume();
            awaitMain(() -> logs.stream().anyMatch(line -> line.startsWith("refreshAuthentication success force=false")));
            assertEquals("tok-b", config.getOptions().get("telmeza.token"));

            // destroy after a real init answers with no error and turns both isInitialized and
            // runtimeState back to not initialised.
            assertNull(call(SDK, "destroy", null).error);
            assertEquals(false, call(SDK, "isInitialized", null).value);
            assertEquals(false, ((Map<?, ?>) call(SDK, "runtimeState", null).value).get("initialized"));
        } finally {
            Logs.removeSink(sink);
        }
    }

    @Test
    public void cachedLicenceTokenIsReportedRefreshedAsNeededAndRefusedOnceExpired() throws Exception {
        // An earlier good licence left the terminal code and a token in the cache; now the licence
        // server cannot be reached.
        String endpoint;
        // A ServerSocket on port 0 gets a free port from the system and is closed before use, so
        // the endpoint built on that port has no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            endpoint = "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/license/access-token";
        }
        // The terminal cache key is the endpoint, a colon and buildCacheKey(product, device id
        // without dashes); mode 0 is Context.MODE_PRIVATE, and commit writes synchronously so init
        // finds terminal code T1.
        activity.getSharedPreferences("obtune.terminal.cache", 0).edit().putString(
            endpoint + ":" + TerminalConfigParser.buildCacheKey(PRODUCT, "AABBCCDDEEFF"), "T1").commit();
        // The token key puts the terminal code before the stripped device id: T1 plus AABBCCDDEEFF
        // gives T1AABBCCDDEEFF, the authorizationDeviceId asserted below.
        String tokenKey = endpoint + ":" + TerminalConfigParser.buildCacheKey(PRODUCT, "T1AABBCCDDEEFF");
        android.content.SharedPreferences tokens = activity.getSharedPreferences("obtune.access_token.cache", 0);
        // An expiry 3,600,000 ms (one hour) ahead is outside the refresh margin, so
        // shouldRefreshAuthentication reports false.
        tokens.edit().putString("access_token." + tokenKey, "tok-1")
            .putLong("expires_at." + tokenKey, System.currentTimeMillis() + 3_600_000L).commit();
        // This client is built on the unreachable endpoint, so init can only succeed from the
        // cached terminal code and token.
        behindTheLicence(new CloudConfigClient("licence", http.HttpClient.create(), endpoint));

        Map<?, ?> state = (Map<?, ?>) call(SDK, "runtimeState", null).value;
        assertEquals(true, state.get("authenticationUsable"));
        assertEquals(false, state.get("shouldRefreshAuthentication"));
        Map<?, ?> auth = (Map<?, ?>) state.get("authenticationState");
        assertEquals("CLOUD_CONFIG", auth.get("source"));
        assertEquals("cached", auth.get("identityStatus"));
        assertEquals("T1", auth.get("terminalCode"));
        assertEquals("AABBCCDDEEFF", auth.get("originalDeviceId"));
        assertEquals("T1AABBCCDDEEFF", auth.get("authorizationDeviceId"));
        // A host-supplied token is refused with OBTUNE_ACCESS_TOKEN_UPDATE_FAILED while the
        // credential comes from cloud config.
        assertEquals("OBTUNE_ACCESS_TOKEN_UPDATE_FAILED", code(call(SDK, "updateAccessToken", args("accessToken", "tok-x"))));

        // Inside the refresh margin: the refresh fails, the still-valid token stays in use.
        tokens.edit().putLong("expires_at." + tokenKey, System.currentTimeMillis() + 60_000L).commit();
        // With 60,000 ms left the state asks for a refresh, and with an hour left it did not, so
        // the refresh margin lies between one minute and one hour.
        assertEquals(true, ((Map<?, ?>) call(SDK, "runtimeState", null).value).get("shouldRefreshAuthentication"));
        // The as-needed refresh reports auth still usable and tok-1 stays in the provider options,
        // while the forced refresh that follows reports OBTUNE_AUTH_REFRESH_FAILED for the same
        // unreachable server.
        assertEquals(true, ((Map<?, ?>) call(SDK, "refreshAuthenticationIfNeeded", null).value).get("authenticationUsable"));
        assertEquals("tok-1", ObtuneSdk.getInstance().findProvider("telmeza").get().getConfig().getOptions().get("telmeza.token"));
        assertEquals("OBTUNE_AUTH_REFRESH_FAILED", code(call(SDK, "refreshAuthentication", null)));

        // Expired: nothing is usable until the licence server answers.
        tokens.edit().putLong("expires_at." + tokenKey, System.currentTimeMillis() - 1_000L).commit();
        // With the expiry one second in the past the cached token no longer counts as usable, and
        // the as-needed refresh now fails too.
        assertEquals(false, ((Map<?, ?>) call(SDK, "runtimeState", null).value).get("authenticationUsable"));
        assertEquals("OBTUNE_AUTH_REFRESH_FAILED", code(call(SDK, "refreshAuthenticationIfNeeded", null)));
    }

    @Test
    public void testServerRoutingSendsTheServiceHostsToTheGivenServer() throws Exception {
        // A local cloud service that records each request line and its headers, started before
        // init so routing can point at it.
        CloudServiceStandIn cloud = new CloudServiceStandIn();
        cloud.start();
        try {
            behindTheLicence("tok-a");
            // A blank URL is rejected with OBTUNE_INVALID_ARGUMENTS before any routing changes.
            assertEquals("OBTUNE_INVALID_ARGUMENTS", code(call(SDK, "setTestServerUrl", args("url", " "))));
            // The URL is set first and routing enabled after, and isTestServerEnabled confirms the
            // flag before the translation is sent.
            assertNull(call(SDK, "setTestServerUrl", args("url", cloud.baseUrl())).error);
            assertNull(call(SDK, "setTestServerEnabled", args("enabled", true)).error);
            assertEquals(true, call(SDK, "isTestServerEnabled", null).value);

            Reply translated = call(SDK, "translateText",
                args("text", "hello world", "sourceLanguage", "en-US", "targetLanguage", "de-DE"));

            // The bracketed target language before the text shows the answer came from the local
            // service.
            assertTrue(String.valueOf(translated.value), String.valueOf(translated.value).contains("[de-DE] hello world"));
            assertTrue(cloud.received.toString(), cloud.received.get(0).startsWith("POST /v1/translate"));
            // The provider's token reaches the service as a Bearer Authorization header.
            assertEquals("Bearer tok-a", cloud.receivedHeaders.get(0).get("Authorization"));

            call(SDK, "setTestServerEnabled", args("enabled", false));
            assertEquals(false, call(SDK, "isTestServerEnabled", null).value);
            // With routing off, routeUrl hands the translate endpoint back unchanged.
            assertEquals(ApiEndpoints.endpointFor("translate"), LangHostRouter.routeUrl(ApiEndpoints.endpointFor("translate")));
        } finally {
            // Stopped in finally so its port is freed even when an assertion fails.
            cloud.stop();
        }
    }

    @Test
    public void customizedContentIsAskedOfTheLicenceServerByFieldName() {
        behindTheLicence("tok-a");
        // A blank fieldName is rejected with OBTUNE_INVALID_ARGUMENTS before any request is sent.
        assertEquals("OBTUNE_INVALID_ARGUMENTS", code(call(SDK, "getCustomizedContent", args("fieldName", " "))));

        Reply content = call(SDK, "getCustomizedContent", args("fieldName", "voice_name"));

        // The last request the licence server recorded is the one this call made; product_code
        // comes from PRODUCT and fields from fieldName.
        String last = licence.requests.get(licence.requests.size() - 1);
        assertTrue(last, last.startsWith(
            "GET /api/v1/license/category/product-customized-fields?product_code=P1&fields=voice_name "));
        // The licence server's answer is handed on as it came: a refusal.
        assertTrue(String.valueOf(content.value), String.valueOf(content.value).contains("licence refused"));
    }
}
