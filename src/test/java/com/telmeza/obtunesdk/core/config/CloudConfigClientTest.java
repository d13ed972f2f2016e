/*
 * Tests CloudConfigClient's licence handling by seeding the two SharedPreferences caches it reads,
 * the terminal mapping and the access token with its expiry. It then calls create,
 * getResolutionState or refreshAccessTokenForced and checks the outcome. Except in the refusal
 * test, the endpoint points at a closed loopback port, so any success must come from the caches
 * and any network call fails. Calls go through offMain because create refuses to run on the main
 * thread, and failureOf turns an expected IllegalStateException into a value the test can inspect.
 */
package com.telmeza.obtunesdk.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import http.HttpClient;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import licence.LicenceServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provider.ProviderConfig;

/**
 * The licence rules of the SDK's config client: a refusing licence server stops everything, and a
 * token issued by an earlier good licence is reused only while the expiry rules allow it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigClientTest {
    /**
     * A colon-separated MAC; the request body and the cache keys use NORMALIZED_DEVICE, the same
     * digits uppercased without colons.
     */
    private static final String DEVICE = "aa:bb:cc:dd:ee:ff";
    private static final String NORMALIZED_DEVICE = "AABBCCDDEEFF";
    private static final String PRODUCT = "P1";
    private static final String TERMINAL = "T1";
    /**
     * The token endpoint path; the terminal query is expected at a sibling path under the same
     * base.
     */
    private static final String TOKEN_PATH = "/api/v1/license/access-token";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedTerminalQueryFailsAndDropsTheCachedMapping() throws Exception {
        try (LicenceServer server = new LicenceServer()) {
            String endpoint = server.baseUrl() + TOKEN_PATH;
            // A cached mapping is seeded so the test can see the refusal remove it.
            cacheTerminal(endpoint);
            CloudConfigClient client = new CloudConfigClient("licence", HttpClient.create(), endpoint);

            // The local licence server rejects the terminal query, so create fails with an
            // IllegalStateException.
            Throwable error = failureOf(() -> client.create(context, DEVICE, PRODUCT));

            assertTrue(String.valueOf(error.getMessage()), error.getMessage().contains("Terminal query rejected"));
            // Exactly one request is made: no token request follows the refusal.
            assertEquals(1, server.requests.size());
            String request = server.requests.get(0);
            assertTrue(request, request.startsWith("POST /api/v1/license/terminal/query "));
            assertTrue(request, request.contains("\"terminal_did\":\"" + NORMALIZED_DEVICE + "\""));
            // The mapping is gone, so a later start cannot reuse the refused terminal.
            assertNull(terminalPrefs().getString(terminalKey(endpoint), null));
        }
    }

    @Test
    public void cachedTokenFarFromExpiryIsUsedAsIs() throws Exception {
        // Nothing listens at this endpoint, so the token must come from the caches seeded below.
        String endpoint = unreachableEndpoint();
        cacheTerminal(endpoint);
        // Expires an hour from now, far enough out that no refresh is wanted.
        cacheToken(endpoint, "tok-1", System.currentTimeMillis() + 3_600_000L);
        CloudConfigClient client = new CloudConfigClient("licence", HttpClient.create(), endpoint);

        CapabilityRouting routing = offMain(() -> client.create(context, DEVICE, PRODUCT));

        ProviderConfig config = routing.getProviders().get(0);
        assertEquals("telmeza", config.getProviderId());
        assertEquals("tok-1", config.getOptions().get("telmeza.token"));
        // getCredentialSource().getKey() also runs off the main thread and yields the same cached
        // token.
        assertEquals("tok-1", offMain(() -> config.getCredentialSource().getKey()));
        ResolvedCredential state = client.getResolutionState(context, DEVICE, PRODUCT);
        assertTrue(state.isUsable());
        assertFalse(state.isRefreshRequired());
        // The binding comes from the cache rather than from a fresh fetch.
        assertEquals(ProviderBinding.BindingState.CACHED, state.getBinding().getState());
    }

    @Test
    public void tokenInsideTheRefreshMarginFallsBackWhileStillValid() throws Exception {
        String endpoint = unreachableEndpoint();
        cacheTerminal(endpoint);
        // One minute left: the token is still valid but close enough to expiry that a refresh is
        // wanted; the refresh fails against the closed port, and the cached token is used.
        cacheToken(endpoint, "tok-2", System.currentTimeMillis() + 60_000L);
        CloudConfigClient client = new CloudConfigClient("licence", HttpClient.create(), endpoint);

        CapabilityRouting routing = offMain(() -> client.create(context, DEVICE, PRODUCT));

        assertEquals("tok-2", routing.getProviders().get(0).getOptions().get("telmeza.token"));
        ResolvedCredential state = client.getResolutionState(context, DEVICE, PRODUCT);
        assertTrue(state.isUsable());
        assertTrue(state.isRefreshRequired());
        // Both flags report that a refresh is still owed after the fallback.
        assertTrue(state.needsRefresh());
    }

    @Test
    public void expiredTokenOrForcedRefreshIsRefusedWhenTheLicenceServerCannotIssueOne() throws Exception {
        String endpoint = unreachableEndpoint();
        cacheTerminal(endpoint);
        // Expired a second ago: with no reachable server there is nothing to fall back to, so
        // create fails.
        cacheToken(endpoint, "tok-3", System.currentTimeMillis() - 1_000L);
        CloudConfigClient expired = new CloudConfigClient("licence", HttpClient.create(), endpoint);
        failureOf(() -> expired.create(context, DEVICE, PRODUCT));
        ResolvedCredential state = expired.getResolutionState(context, DEVICE, PRODUCT);
        assertTrue(state.isExpired());
        assertFalse(state.isUsable());

        // Overwrites the same keys with a token valid for an hour.
        cacheToken(endpoint, "tok-4", System.currentTimeMillis() + 3_600_000L);
        CloudConfigClient valid = new CloudConfigClient("licence", HttpClient.create(), endpoint);
        // Without forcing, the cached token is returned; with forcing, the client must ask the
        // server, and that fails.
        assertEquals("tok-4", offMain(() -> valid.refreshAccessTokenForced(context, DEVICE, PRODUCT, false)));
        failureOf(() -> valid.refreshAccessTokenForced(context, DEVICE, PRODUCT, true));
    }

    @Test
    public void networkFetchOnTheMainThreadIsRefused() {
        String endpoint = unreachableEndpoint();
        CloudConfigClient client = new CloudConfigClient("licence", HttpClient.create(), endpoint);
        try {
            // Called on the Robolectric main thread, so the client throws before any network use;
            // the message is checked for its main-thread wording.
            client.create(context, DEVICE, PRODUCT);
            fail("create on the main thread");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("主线程"));
        }
    }

    /** A loopback URL on a port nothing listens on: the licence server is unreachable. */
    private static String unreachableEndpoint() {
        int port;
        // Port 0 takes a free ephemeral port, and closing the socket leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return "http://127.0.0.1:" + port + TOKEN_PATH;
    }

    private SharedPreferences terminalPrefs() {
        return context.getSharedPreferences("obtune.terminal.cache", Context.MODE_PRIVATE);
    }

    private static String terminalKey(String endpoint) {
        // The terminal cache key: the endpoint, a colon, then the parser's key built from the
        // product and the normalized device.
        return endpoint + ":" + TerminalConfigParser.buildCacheKey(PRODUCT, NORMALIZED_DEVICE);
    }

    /** The terminal mapping an earlier good licence left in the cache. */
    private void cacheTerminal(String endpoint) {
        // commit writes synchronously, so the value is stored before the client is built.
        terminalPrefs().edit().putString(terminalKey(endpoint), TERMINAL).commit();
    }

    /** An access token an earlier good licence issued and the client stored. */
    private void cacheToken(String endpoint, String token, long expiresAt) {
        // Token keys combine the terminal id with the normalized device, as in T1AABBCCDDEEFF, so
        // the token belongs to the mapping that cacheTerminal seeds.
        String key = endpoint + ":" + TerminalConfigParser.buildCacheKey(PRODUCT, TERMINAL + NORMALIZED_DEVICE);
        // The token and its expiry in epoch milliseconds share one key, under the access_token.
        // and expires_at. prefixes.
        context.getSharedPreferences("obtune.access_token.cache", Context.MODE_PRIVATE).edit()
                .putString("access_token." + key, token)
                .putLong("expires_at." + key, expiresAt)
                .commit();
    }

    /** Runs work off the main looper, as the SDK does, and returns its result. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Throwable t) {
                error.set(t);
            }
        });
        thread.start();
        // Waits at most 20 s; if the work has not finished by then, no error is set and the null
        // result is returned.
        thread.join(20_000);
        // Exceptions are rethrown as they are, and any other Throwable, such as an AssertionError
        // from the work, is wrapped in an AssertionError.
        if (error.get() instanceof Exception) {
            throw (Exception) error.get();
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    private static Throwable failureOf(Callable<?> work) throws Exception {
        try {
            offMain(work);
        } catch (IllegalStateException expected) {
            return expected;
        }
        throw new AssertionError("expected a refusal");
    }
}
