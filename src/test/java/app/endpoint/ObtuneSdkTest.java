/*
 * Exercises the SDK's static API directly, on Robolectric's application context, rather than
 * through the channel. One test initialises with a host token against a local licence server
 * reached through host routing; others use a ConfigFactory that returns a fixed-token provider, so
 * no licence request is made. The tests cover token replacement and refresh, identity checks
 * between repeated inits, and the refusal of blocking init on the main thread. tearDown restores
 * the obtune.baseUrl property, turns routing off and destroys the SDK so each test starts
 * uninitialised. Asynchronous answers are collected by Outcome or by awaitMain, which both idle
 * the main looper until the answer arrives or 20 s pass.
 */
package app.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import app.logging.LogSink;
import app.logging.Logs;
import com.telmeza.obtunesdk.core.config.CapabilityRouting;
import com.telmeza.obtunesdk.core.config.ConfigFactory;
import com.telmeza.obtunesdk.core.config.ResolvedCredential;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import licence.LicenceServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provider.FixedChannelProviderFactory;
import provider.ProviderConfig;

/** Initialisation of the SDK through its public calls: the licence path and what lies behind it. */
@RunWith(RobolectricTestRunner.class)
public class ObtuneSdkTest {
    private static final String DEVICE = "AA-BB-CC-DD-EE-FF";
    private static final String PRODUCT = "P1";

    /**
     * The application context has no Activity, so the foreground change in the first test comes
     * from building a separate Activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the instance is built so tearDown can restore or clear the property after routeTo
     * overwrites it.
     */
    private final String previousBaseUrl = System.getProperty("obtune.baseUrl");

    @After
    public void tearDown() {
        ObtuneSdk.setHostRoutingEnabled(false);
        if (previousBaseUrl == null) {
            System.clearProperty("obtune.baseUrl");
        } else {
            System.setProperty("obtune.baseUrl", previousBaseUrl);
        }
        // Runs after routing is turned off, leaving no running instance for the next test.
        ObtuneSdk.destroy();
    }

    /** The base-URL setting and the SDK's test-server routing both point at the licence stand-in. */
    private static void routeTo(LicenceServer server) {
        // The base-URL property and the routing host both take the server's URL; the assert
        // confirms routing is on before init starts.
        System.setProperty("obtune.baseUrl", server.baseUrl());
        ObtuneSdk.setRoutingHost(server.baseUrl());
        ObtuneSdk.setHostRoutingEnabled(true);
        assertTrue(ObtuneSdk.isHostRoutingEnabled());
    }

    @Test
    public void hostAccessTokenIsUsedReplacedAndRefreshedWhenTheAppComesToTheForeground() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        LogSink sink = entry -> logs.add(entry.getMessage());
        try (LicenceServer server = new LicenceServer()) {
            routeTo(server);
            ObtuneSdk.setLogSink(sink);
            Outcome outcome = new Outcome();

            // No provider factory, config client or executor is passed here; the token alone is
            // what the SDK is started with.
            ObtuneSdk.initAsyncWithToken(context, DEVICE, PRODUCT, "tok-a", outcome);

            ObtuneSdk sdk = outcome.awaitResult();
            ProviderConfig config = sdk.findProvider("telmeza").get().getConfig();
            assertEquals("tok-a", config.getOptions().get("telmeza.token"));
            // The auth state records the host token as an EXTERNAL_ACCESS_TOKEN source, which is
            // why forced refresh does nothing below.
            assertEquals(ResolvedCredential.CredentialSource.EXTERNAL_ACCESS_TOKEN, sdk.getAuthState().getSource());
            assertTrue(ObtuneSdk.isAuthenticationUsable());
            // The meeting templates were asked of the licence server with the token; it refused, so
            // the summarizer keeps its own templates.
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(request -> request.startsWith(
                "GET /api/v1/license/category/product-customized-fields?product_code=P1&fields=MeetingMinutesTemplate")));
            assertNotNull(sdk.getMeetingSummarizer());

            // setAccessToken returns true once both the telmeza.token option and the credential
            // source key hold the new token.
            assertTrue(ObtuneSdk.setAccessToken("tok-b"));
            assertEquals("tok-b", config.getOptions().get("telmeza.token"));
            assertEquals("tok-b", config.getCredentialSource().getKey());

            // Holds a Boolean from onFinished or a Throwable from onError; non-null means the
            // listener ran.
            AtomicReference<Object> forced = new AtomicReference<>();
            ObtuneSdk.refreshAuthenticationAsync(new CompletionListener() {
                @Override
                public void onFinished(boolean success) {
                    forced.set(success);
                }

                @Override
                public void onError(Throwable error) {
                    forced.set(error);
                }
            });
            awaitMain(() -> forced.get() != null);
            // A forced refresh of a host-held token finishes with false rather than an error.
            assertEquals(Boolean.FALSE, forced.get());

            // Setting up a new Activity brings the app to the foreground, which starts an
            // as-needed refresh; the token afterwards is still the one set by the host.
            Robolectric.buildActivity(Activity.class).setup();
            awaitMain(() -> logs.stream().anyMatch(line -> line.startsWith("refreshAuthentication success force=false")));
            assertEquals("tok-b", config.getOptions().get("telmeza.token"));
        } finally {
            Logs.removeSink(sink);
        }
    }

    @Test
    public void initializeIsInitializedAndDestroyBehindTheLicence() throws Exception {
        Outcome outcome = new Outcome();

        // tokenResolver takes the place of the licence lookup, so this init makes no network
        // request.
        ObtuneSdk.initAsync(context, DEVICE, PRODUCT, new FixedChannelProviderFactory(), tokenResolver("tok-9"),
            Executors.newSingleThreadExecutor(), outcome);

        ObtuneSdk sdk = outcome.awaitResult();
        assertTrue(ObtuneSdk.isInitialized());
        assertSame(sdk, ObtuneSdk.getInstance());
        assertTrue(sdk.findProvider("telmeza").isPresent());
        assertEquals("tok-9", sdk.findProvider("telmeza").get().getConfig().getOptions().get("telmeza.token"));
        assertNotNull(sdk.getMeetingSummarizer());
        // This path leaves no auth state, so authentication counts as unusable even though the
        // provider option holds tok-9.
        assertNull(sdk.getAuthState());
        assertFalse(ObtuneSdk.isAuthenticationUsable());

        ObtuneSdk.destroy();

        assertFalse(ObtuneSdk.isInitialized());
        try {
            // getInstance after destroy throws IllegalStateException; the assert checks its
            // message for the SDK's not-initialised wording.
            ObtuneSdk.getInstance();
            fail("getInstance after destroy");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("未初始化"));
        }
    }

    @Test
    public void anotherIdentityNeedsDestroyFirstAndTheMainThreadIsRefused() throws Exception {
        Outcome first = new Outcome();
        ObtuneSdk.initAsync(context, DEVICE, PRODUCT, new FixedChannelProviderFactory(), tokenResolver("tok-1"),
            Executors.newSingleThreadExecutor(), first);
        ObtuneSdk sdk = first.awaitResult();

        Outcome same = new Outcome();
        // " P1 " is trimmed to the same product code, so this init hands back the running instance
        // instead of building another.
        ObtuneSdk.initAsync(context, DEVICE, " P1 ", new FixedChannelProviderFactory(), tokenResolver("tok-1"),
            Executors.newSingleThreadExecutor(), same);
        assertSame(sdk, same.awaitResult());

        Outcome other = new Outcome();
        // A different device id is a different identity; while an SDK is running, that init fails
        // with "SDK identity changed" until destroy is called.
        ObtuneSdk.initAsync(context, "11:22:33:44:55:66", PRODUCT, new FixedChannelProviderFactory(),
            tokenResolver("tok-1"), Executors.newSingleThreadExecutor(), other);
        assertTrue(other.awaitError().getMessage().contains("SDK identity changed"));

        try {
            // The test runs on the main looper thread, so the blocking init throws
            // IllegalStateException and its message points to initAsync.
            ObtuneSdk.init(context, DEVICE, PRODUCT);
            fail("blocking init on the main thread");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("initAsync"));
        }
    }

    /** Stands where the licence lookup would be: the provider config holds a token, as after a good licence. */
    private static ConfigFactory tokenResolver(String token) {
        // Returns one provider config holding the token, and all seven capability routes name that
        // same provider id.
        return (ctx, deviceId, productCode) -> new CapabilityRouting(
            Collections.singletonList(new ProviderConfig.Builder("telmeza").setContext(ctx)
                .putOption("telmeza.token", token).build()),
            "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza");
    }

    /**
     * Idles the main looper and yields until the condition holds or 20 s of wall time pass; the
     * final assert reports a timeout.
     */
    private static void awaitMain(java.util.function.BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("answered in time", done.getAsBoolean());
    }

    /** Collects the init outcome the SDK posts to the main looper. */
    private static final class Outcome implements ResultListener {
        /**
         * Both answers are kept separately; await stops as soon as either is set.
         */
        private final AtomicReference<ObtuneSdk> result = new AtomicReference<>();
        private final AtomicReference<Throwable> error = new AtomicReference<>();

        @Override
        public void onResult(ObtuneSdk sdk) {
            result.set(sdk);
        }

        @Override
        public void onError(Throwable throwable) {
            error.set(throwable);
        }

        /**
         * An init error is rethrown wrapped in an AssertionError, so a test that expects success
         * fails with the SDK's cause.
         */
        ObtuneSdk awaitResult() {
            await();
            if (error.get() != null) {
                throw new AssertionError(error.get());
            }
            return result.get();
        }

        /**
         * Used where init must fail; a result as well would fail the assertNull.
         */
        Throwable awaitError() {
            await();
            assertNull(result.get());
            return error.get();
        }

        /**
         * Callbacks are posted to the main looper, so it is idled on each pass until one of them
         * arrives or 20 s pass.
         */
        private void await() {
            long deadline = System.currentTimeMillis() + 20_000;
            while (result.get() == null && error.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            assertTrue("init answered", result.get() != null || error.get() != null);
        }
    }
}
