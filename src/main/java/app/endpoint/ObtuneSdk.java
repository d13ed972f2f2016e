/*
 * Keeps one process-wide SDK object that resolves provider settings, builds one provider from them
 * and hands out the services and shortcut calls that provider supports. The synchronous and
 * executor-based init variants all end in initInternal, where INIT_LOCK and the initializing flag
 * let one thread build while the other callers wait, then reuse the published instance if their
 * identity matches. With a CloudConfigClient resolver and an Application context, the build also
 * registers a LifecycleListener and a private refresh executor that scheduleAuthRefresh uses.
 * destroy clears the static reference first and then calls releaseSdk, which unregisters
 * callbacks, stops that executor and releases the provider.
 */
package app.endpoint;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.assistant.DialogApi;
import app.intent.Dispatcher;
import app.intent.IntentHandler;
import app.intent.IntentRecognitionConfig;
import app.intent.RecognitionListener;
import app.logging.LogSink;
import app.logging.Logs;
import app.logging.TaggedLogger;
import app.minutes.MeetingSummarizer;
import app.speechtranslate.TextApi;
import app.transcribe.MediaApi;
import app.translate.session.SpeechTranslator;

import com.telmeza.obtunesdk.core.config.CloudConfigClient;
import com.telmeza.obtunesdk.core.config.ConfigFactory;
import com.telmeza.obtunesdk.core.config.ResolvedCredential;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.LangHostRouter;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.TokenResolver;

import provider.FixedChannelProviderFactory;
import provider.Provider;
import provider.ProviderConfig;
import provider.ProviderFactory;
import provider.ProviderRegistry;

import sdk.api.AudioStream;
import sdk.api.CallStarter;
import sdk.api.EventObserver;
import sdk.api.RecognitionApi;
import sdk.api.RecognitionCallback;
import sdk.api.RecognitionEventListener;
import sdk.api.RecognitionSession;
import sdk.api.RecognizerFactory;
import sdk.api.ResponseObserver;
import sdk.api.ResultObserver;
import sdk.api.SessionOpener;
import sdk.api.SessionStarter;
import sdk.api.StateObserver;
import sdk.api.StreamHandle;
import sdk.api.StreamObserver;
import sdk.api.StreamOpener;
import sdk.api.SynthesisListener;
import sdk.api.SynthesisProvider;
import sdk.api.VoiceListener;
import sdk.api.VoiceProvider;

import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ConnectionConfig;
import ai.obdanix.live.ConversationRecord;
import ai.obdanix.live.ConversationTurn;
import ai.obdanix.live.FileUploadRequest;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.RealtimeApi;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.RemoteService;
import ai.obdanix.live.RequestHandler;
import ai.obdanix.live.ResponseCallback;
import ai.obdanix.live.ResponseCallback2;
import ai.obdanix.live.ServiceConfig;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.live.SessionFactory;
import ai.obdanix.live.SessionInfo;
import ai.obdanix.live.SessionRequest;
import ai.obdanix.live.SimultaneousConfig;
import ai.obdanix.live.SpeechTranslationConfig2;
import ai.obdanix.live.SpeechTranslationListener;
import ai.obdanix.live.StringCallback;
import ai.obdanix.live.TaskQuery;
import ai.obdanix.live.VoiceTranslateChannel;
import ai.obdanix.live.VoiceTranslateConfig;
import ai.obdanix.live.VoiceTranslateListener;
import ai.obdanix.live.VoiceTranslateSession;

import ai.obdanix.protocol.AudioChunk;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.DocumentTranslation;
import ai.obdanix.protocol.ImageGeneration;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.PromptRequest;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.TranscriptionRequest;
import ai.obdanix.protocol.Translation;
import ai.obdanix.protocol.VoiceConfig;
import ai.obdanix.protocol.VoiceDescriptor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructor is private and initInternal is the only place that calls it, so every instance
 * comes from an init variant and is published through the static instance field.
 */
public final class ObtuneSdk {
    /**
     * Option key in the provider config that holds the current access token; applyAccessToken and
     * refreshAuthentication write it, and describeToken reads it before falling back to the
     * credential source key.
     */
    private static final String TOKEN_KEY = "telmeza.token";
    /**
     * Mode value passed as the first argument of every VoiceDescriptor that autoLanguageOptions
     * builds.
     */
    private static final String AUTO_MODE = "auto";
    /**
     * Base address handed to each CloudConfigClient that the default init variants create.
     */
    private static final String AUTH_BASE_URL = "https://auth.example/";
    /**
     * Guards publication of instance and changes to initializing; threads waiting in initInternal
     * or destroy block on this monitor and are woken by notifyAll in initInternal's finally block.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Volatile so getInstance can read it without the lock; it is only changed while INIT_LOCK is
     * held.
     */
    private static volatile boolean initializing = false;

    /**
     * Synchronous default; it goes through initWithResolver, so calling it on the main looper
     * thread throws IllegalStateException before any other work.
     */
    public static void init(Context context, String deviceId, String productCode) {
        initWithResolver(context, deviceId, productCode, new FixedChannelProviderFactory(),
            new CloudConfigClient(AUTH_BASE_URL));
    }

    /**
     * The caller owns the executor, so closeExecutor is false and runInit never shuts it down; the
     * result or error reaches the listener through postToMain.
     */
    public static void initAsync(Context context, String deviceId, String productCode,
                                 ProviderFactory factory, ConfigFactory resolver,
                                 Executor executor, ResultListener listener) {
        initAsyncInternal(context, deviceId, productCode, factory, resolver, executor, listener, false);
    }

    public static void initAsyncDefault(Context context, String deviceId, String productCode,
                                        ResultListener listener) {
        // Single-thread daemon executor created for this one init call; a daemon thread does not
        // keep the JVM alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "obtune-init");
            thread.setDaemon(true);
            return thread;
        });
        // Passing true makes runInit shut this executor down after its single task, so its thread
        // ends once init finishes.
        initAsyncInternal(context, deviceId, productCode, new FixedChannelProviderFactory(),
            new CloudConfigClient(AUTH_BASE_URL), executor, listener, true);
    }

    /**
     * The token is checked before anything else, so a null or blank token throws
     * IllegalArgumentException on the caller's thread and no resolver is created.
     */
    public static void initWithAccessToken(Context context, String deviceId, String productCode,
                                           String accessToken) {
        requireToken(accessToken);
        initWithResolver(context, deviceId, productCode, new FixedChannelProviderFactory(),
            CloudConfigClient.create(AUTH_BASE_URL, accessToken));
    }

    public static void initAsyncWithToken(Context context, String deviceId, String productCode,
                                          String accessToken, ResultListener listener) {
        // Checked here on the calling thread, so a blank token throws right away instead of being
        // delivered to listener.onError.
        requireToken(accessToken);
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "obtune-init");
            thread.setDaemon(true);
            return thread;
        });
        initAsyncInternal(context, deviceId, productCode, new FixedChannelProviderFactory(),
            CloudConfigClient.create(AUTH_BASE_URL, accessToken), executor, listener, true);
    }

    /**
     * Public synchronous entry for any factory and resolver; the resolver calls and the provider
     * build in initProvider all run on this calling thread, which therefore must not be the main
     * looper thread.
     */
    public static void initWithResolver(Context context, String deviceId, String productCode,
                                        ProviderFactory factory, ConfigFactory resolver) {
        ensureNotMainThread();
        initInternal(context, deviceId, productCode, factory, resolver);
    }

    /**
     * Only a null executor fails on the caller's thread; argument checks and the whole build run
     * inside the task, so those failures go to listener.onError.
     */
    private static void initAsyncInternal(Context context, String deviceId, String productCode,
                                          ProviderFactory factory, ConfigFactory resolver,
                                          Executor executor, ResultListener listener,
                                          boolean closeExecutor) {
        Objects.requireNonNull(executor, "executor 不能为空");
        executor.execute(() -> runInit(context, deviceId, productCode, factory, resolver, listener,
            closeExecutor, executor));
    }

    /**
     * Runs on the executor thread; catching Throwable means Errors also reach the listener instead
     * of ending the worker silently.
     */
    private static void runInit(Context context, String deviceId, String productCode,
                                ProviderFactory factory, ConfigFactory resolver,
                                ResultListener listener, boolean closeExecutor, Executor executor) {
        try {
            ObtuneSdk sdk = initInternal(context, deviceId, productCode, factory, resolver);
            postInitResult(listener, sdk);
        } catch (Throwable error) {
            postError(listener, error);
        } finally {
            // Only executors created by the default variants are shut down here; shutdown does not
            // interrupt the running task, so calling it from inside that task lets runInit finish.
            if (closeExecutor && executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdown();
            }
        }
    }

    /**
     * Validates arguments outside the lock, then either reuses the published instance, waits for a
     * build already in progress, or claims the build itself; the slow build runs outside the lock
     * so waiting threads do not hold it.
     */
    private static ObtuneSdk initInternal(Context context, String deviceId, String productCode,
                                          ProviderFactory factory, ConfigFactory resolver) {
        requireIdentity(context, deviceId, productCode, factory, resolver);
        // The application context is taken once here and passed to initProvider, so the SDK never
        // keeps the caller's own context.
        Context appContext = context.getApplicationContext();
        synchronized (INIT_LOCK) {
            // Fast path: an existing instance is returned only when checkIdentity accepts the new
            // arguments; otherwise checkIdentity throws and the caller must destroy first.
            if (instance != null) {
                instance.checkIdentity(deviceId, productCode, resolver);
                instance.logger.info("init_reuse reason=already_initialized thread=" + Thread.currentThread().getName());
                return instance;
            }
            if (initializing) {
                try {
                    // wait releases INIT_LOCK while blocked; the loop re-checks after each
                    // wake-up, so a spurious wake-up keeps waiting until the builder publishes an
                    // instance or clears initializing in its finally block.
                    while (initializing && instance == null) {
                        INIT_LOCK.wait();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt status before turning the InterruptedException into
                    // an unchecked exception, so code above can still see that the thread was
                    // interrupted.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("初始化流程被中断", e);
                }
                // When the other build failed, instance is still null and this thread falls
                // through to claim the build and try again itself.
                if (instance != null) {
                    instance.checkIdentity(deviceId, productCode, resolver);
                    instance.logger.info("init_reuse reason=waited_for_concurrent_init thread=" + Thread.currentThread().getName());
                    return instance;
                }
            }
            // Set while still holding the lock, so at most one thread runs the build below at a
            // time.
            initializing = true;
        }
        long startedAt = System.currentTimeMillis();
        // From here until the finally block, getInstance throws its "initializing" message because
        // instance is null and initializing is true.
        ObtuneSdk sdk = new ObtuneSdk(factory, resolver);
        // deviceId and productCode go through maskId, so the log shows only their lengths and last
        // four characters.
        sdk.logger.info("init_begin device_id=" + maskId(deviceId) + " product_code=" + maskId(productCode)
            + " factory=" + factory.getClass().getSimpleName() + " resolver=" + resolver.getClass().getSimpleName()
            + " thread=" + Thread.currentThread().getName());
        try {
            sdk.initProvider(appContext, deviceId, productCode);
            // instance is set under the lock before the finally block clears initializing, so a
            // woken waiter sees a published instance rather than a finished flag with no instance.
            synchronized (INIT_LOCK) {
                instance = sdk;
                sdk.logger.info("init_success cost_ms=" + (System.currentTimeMillis() - startedAt)
                    + " provider=" + (sdk.provider == null ? "-" : sdk.provider.getClass().getSimpleName()));
            }
            return sdk;
        } catch (RuntimeException | Error error) {
            sdk.logger.errorWithThrowable("init_failed cost_ms=" + (System.currentTimeMillis() - startedAt), error);
            sdk.releaseSdk();
            throw error;
        } finally {
            // Runs on success and on failure, always clearing the flag and waking all waiters,
            // including a destroy call blocked on the lock.
            synchronized (INIT_LOCK) {
                initializing = false;
                INIT_LOCK.notifyAll();
            }
        }
    }

    /**
     * Checks run in order and the first failure wins: a null context or blank ids throw
     * IllegalArgumentException, while a null factory or resolver throws NullPointerException
     * through requireNonNull.
     */
    private static void requireIdentity(Context context, String deviceId, String productCode,
                                        ProviderFactory factory, ConfigFactory resolver) {
        if (context == null) {
            throw new IllegalArgumentException("context 不能为空");
        }
        if (isBlank(deviceId)) {
            throw new IllegalArgumentException("device_id 不能为空");
        }
        if (isBlank(productCode)) {
            throw new IllegalArgumentException("product_code 不能为空");
        }
        Objects.requireNonNull(factory, "factory 不能为空");
        Objects.requireNonNull(resolver, "resolver 不能为空");
    }

    private static void requireToken(String accessToken) {
        if (isBlank(accessToken)) {
            throw new IllegalArgumentException("accessToken 不能为空");
        }
    }

    // Blank means null or made only of Unicode whitespace code points.
    private static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        int length = value.length();
        int codePoint;
        // Advances by Character.charCount, so a surrogate pair is read as one code point;
        // Character.isWhitespace does not count U+00A0, so a string made of that no-break space is
        // not blank.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the main looper with the calling thread's looper; a background thread without a
     * looper gets null from myLooper and passes.
     */
    private static void ensureNotMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("需要在 UI 线程之外初始化 ObtuneSdk，请改用 initAsync");
        }
    }

    /**
     * Same looper check as ensureNotMainThread, used only by refreshAuthentication and with a
     * message about refreshes.
     */
    private static void ensureBackgroundThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("refreshAuthentication() 不能在主线程调用，请改用 refreshAuthenticationAsync() 或切到后台线程");
        }
    }

    /**
     * A null listener drops the result without any notice, since the async init has no other
     * channel to report it.
     */
    private static void postInitResult(ResultListener listener, ObtuneSdk sdk) {
        if (listener == null) {
            return;
        }
        postToMain(() -> listener.onResult(sdk));
    }

    private static void postError(ResultListener listener, Throwable error) {
        if (listener == null) {
            return;
        }
        postToMain(() -> listener.onError(error));
    }

    /**
     * Without a main looper the runnable runs right away on the current worker thread; otherwise
     * it is posted, so the listener runs later on the main thread and not during the caller's
     * work.
     */
    private static void postToMain(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            runnable.run();
            return;
        }
        new Handler(mainLooper).post(runnable);
    }

    /**
     * Lock-free read of the volatile instance; initializing is read only to pick which
     * IllegalStateException message to throw when no instance is published.
     */
    public static ObtuneSdk getInstance() {
        if (instance == null) {
            if (initializing) {
                throw new IllegalStateException("ObtuneSdk 初始化中，请等待 initAsync 回调或重试。");
            }
            throw new IllegalStateException("ObtuneSdk 未初始化，请先调用 init");
        }
        return instance;
    }

    private final ProviderFactory factory;
    private final ConfigFactory configResolver;
    private final TaggedLogger logger = TaggedLogger.forClass(ObtuneSdk.class);
    private final ProviderRegistry providerRegistry = new ProviderRegistry();
    /**
     * Set in initProvider and nulled by releaseSdk; readers copy it into a local first, so they
     * check and use the same object.
     */
    private Provider provider;
    /**
     * Built in initProvider with the cloud meeting-minutes settings; getMeetingSummarizer creates
     * a default one only when this is null.
     */
    private MeetingSummarizer speechSession;
    /**
     * appContext, deviceId and productCode hold the identity used for refresh, auth state and
     * custom content; releaseSdk clears all three.
     */
    private Context appContext;
    private String deviceId;
    private String productCode;
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Private executor for lifecycle-triggered refreshes, created only by registerLifecycle and
     * shut down in releaseListeners.
     */
    private ExecutorService executor;
    /**
     * Guarded by synchronized(this); while true, scheduleAuthRefresh queues no further refresh.
     */
    private boolean refreshing;
    private static volatile ObtuneSdk instance;

    private ObtuneSdk(ProviderFactory factory, ConfigFactory configResolver) {
        this.factory = factory;
        this.configResolver = configResolver;
    }

    /**
     * Order matters: the identity is stored first, then the provider is created and registered,
     * and the meeting summarizer is built next because getLlmService needs the provider; lifecycle
     * callbacks are registered last, once a provider exists.
     */
    private void initProvider(Context context, String deviceId, String productCode) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.deviceId = deviceId;
        this.productCode = productCode;
        List<ProviderConfig> configs = configResolver.create(context, deviceId, productCode).getProviders();
        // A null or empty provider list fails init; initInternal catches the exception and
        // releases this object.
        if (configs == null || configs.isEmpty()) {
            throw new IllegalStateException("未能获取任何 provider 配置");
        }
        // Picks one config out of the resolved list; every provider type except the one
        // selectTelmezaProvider matches is ignored.
        ProviderConfig selectedConfig = selectTelmezaProvider(configs);
        this.provider = factory.create(selectedConfig);
        providerRegistry.register(this.provider);
        CloudConfigClient.MeetingMinutesConfig meetingConfig = resolveAuthConfig(context, deviceId, productCode);
        // getLlmService throws IllegalStateException when the provider has no matching option, so
        // a provider without it makes the whole init fail.
        this.speechSession = new MeetingSummarizer(getLlmService(),
            meetingConfig.getTemplates(), meetingConfig.getLabels(), meetingConfig.getMindMapTemplate());
        registerLifecycle(context);
    }

    /**
     * Linear scan that skips null entries and null ids and compares ids ignoring case; the first
     * match wins, so with ids [null, "x", matching id, matching id] the third entry is returned
     * and the fourth is ignored.
     */
    private ProviderConfig selectTelmezaProvider(List<ProviderConfig> configs) {
        for (ProviderConfig config : configs) {
            if (config == null || config.getProviderId() == null) {
                continue;
            }
            if ("telmeza".equalsIgnoreCase(config.getProviderId())) {
                return config;
            }
        }
        throw new IllegalStateException("固定 Acme 单通道模式下，云端未返回 acme provider 配置");
    }

    /**
     * Returns false without touching anything unless the resolver is a CloudConfigClient; the
     * token goes into the provider config only if the client accepted it and a provider with a
     * config is present.
     */
    public boolean applyAccessToken(String accessToken) {
        if (!(configResolver instanceof CloudConfigClient)) {
            return false;
        }
        boolean accepted = ((CloudConfigClient) configResolver).updateExternalToken(accessToken);
        Provider current = provider;
        if (accepted && current != null && current.getConfig() != null) {
            current.getConfig().putOption(TOKEN_KEY, accessToken);
        }
        return accepted;
    }

    /**
     * The checks are ordered so that skipped cases return false from any thread: wrong resolver
     * type, then a forced refresh when the resolver has an external token. Only a refresh that
     * will really run checks the stored identity and requires a background thread.
     */
    private boolean refreshAuthentication(boolean force) {
        if (!(configResolver instanceof CloudConfigClient)) {
            logger.warn("refreshAuthentication skipped: configResolver is not CloudConfigResolver");
            return false;
        }
        CloudConfigClient resolver = (CloudConfigClient) configResolver;
        if (force && resolver.hasExternalToken()) {
            logger.warn("refreshAuthentication skipped: external accessToken mode does not support force refresh");
            return false;
        }
        // The fields are copied into locals once, so the null check and every later use see the
        // same values even if releaseSdk clears the fields meanwhile.
        Context context = appContext;
        String deviceId = this.deviceId;
        String productCode = this.productCode;
        Provider provider = this.provider;
        if (context == null || deviceId == null || productCode == null || provider == null) {
            throw new IllegalStateException("SDK 初始化上下文缺失，无法刷新 accessToken");
        }
        ensureBackgroundThread();
        // Token and state are captured before the refresh so the success log shows both before and
        // after; describeToken logs only a length and a hash prefix.
        String beforeToken = describeToken();
        String beforeState = describeAuthState();
        String runtimeInfo = TokenResolver.describeRuntime(context, this, provider.getConfig());
        logger.info("refreshAuthentication begin force=" + force
            + ", before=" + beforeToken
            + ", stateBefore=" + beforeState
            + ", " + runtimeInfo);
        // Exceptions from the refresh propagate: scheduleAuthRefresh logs them, and
        // startAsyncRefresh passes them to callback.onError.
        String refreshed = resolver.refreshAccessTokenForced(context, deviceId, productCode, force);
        // Writes the refreshed value under TOKEN_KEY, which is where describeToken looks first.
        provider.getConfig().putOption(TOKEN_KEY, refreshed);
        logger.info("refreshAuthentication success force=" + force
            + ", before=" + beforeToken
            + ", after=" + describeToken()
            + ", stateAfter=" + describeAuthState()
            + ", " + runtimeInfo);
        return true;
    }

    /**
     * Forced refresh, used by refreshAuthenticationNow and startAsyncRefresh; it returns false
     * when the resolver has an external token.
     */
    private boolean forceRefreshAuthentication() {
        return refreshAuthentication(true);
    }

    /**
     * Public non-forced refresh; the external-token check applies only to forced refreshes, so
     * this one is not skipped for that reason.
     */
    public boolean refreshAuthenticationIfNeeded() {
        return refreshAuthentication(false);
    }

    /**
     * Does nothing unless the resolver is a CloudConfigClient and the given context is itself an
     * Application; in that case it keeps the Application and creates the refresh executor before
     * registering the callbacks.
     */
    private void registerLifecycle(Context context) {
        if (!(configResolver instanceof CloudConfigClient)) {
            return;
        }
        if (!(context instanceof Application)) {
            return;
        }
        this.application = (Application) context;
        // A single daemon thread runs lifecycle refreshes one after another and does not keep the
        // JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "obtune-auth-refresh");
            thread.setDaemon(true);
            return thread;
        });
        this.lifecycleCallbacks = new LifecycleListener(this);
        this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * Package-visible; it runs a non-forced refresh on the private executor. The refreshing flag
     * allows at most one refresh queued or running, so further calls return at once until the
     * finally block resets it.
     */
    void scheduleAuthRefresh() {
        ExecutorService local = executor;
        // Reads the field once; after releaseListeners it is null or shut down and the call does
        // nothing.
        if (local == null || local.isShutdown()) {
            return;
        }
        synchronized (this) {
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        local.execute(() -> {
            try {
                refreshAuthentication(false);
            } catch (Throwable error) {
                // Only the exception message is logged, and the error is not rethrown, so a failed
                // background refresh never reaches the caller.
                logger.warn("前台恢复时 accessToken 刷新失败: " + error.getMessage());
            } finally {
                synchronized (this) {
                    refreshing = false;
                }
            }
        });
    }

    /**
     * Unregisters the callbacks first, then clears the fields before shutdownNow, which interrupts
     * a refresh that is running; resetting refreshing lets a later refresh run if this object is
     * used again.
     */
    private void releaseListeners() {
        if (application != null && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        application = null;
        lifecycleCallbacks = null;
        ExecutorService local = executor;
        executor = null;
        if (local != null) {
            local.shutdownNow();
        }
        synchronized (this) {
            refreshing = false;
        }
    }

    /**
     * Static shortcut that throws from getInstance when no SDK is published.
     */
    public static boolean setAccessToken(String accessToken) {
        return getInstance().applyAccessToken(accessToken);
    }

    /**
     * Synchronous forced refresh; unless it is skipped, it throws IllegalStateException when
     * called on the main looper thread.
     */
    public static boolean refreshAuthenticationNow() {
        return getInstance().forceRefreshAuthentication();
    }

    public static void refreshAuthenticationAsync(CompletionListener callback) {
        getInstance().startAsyncRefresh(callback);
    }

    /**
     * Each call gets its own single-thread daemon executor that shuts itself down after its one
     * task; the refreshing flag is not used here, so two calls can refresh at the same time. The
     * result or error is posted to the main thread.
     */
    private void startAsyncRefresh(CompletionListener callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "obtune-auth-refresh-manual");
            thread.setDaemon(true);
            return thread;
        });
        refreshExecutor.execute(() -> {
            try {
                boolean refreshed = forceRefreshAuthentication();
                postToMain(() -> callback.onFinished(refreshed));
            } catch (Throwable error) {
                postToMain(() -> callback.onError(error));
            } finally {
                refreshExecutor.shutdown();
            }
        });
    }

    /**
     * False when the resolver is not a CloudConfigClient, because getAuthState returns null.
     */
    public static boolean isAuthenticationUsable() {
        return getInstance().isTokenUsable();
    }

    /**
     * The opposite default: true when no credential state is available.
     */
    public static boolean isAuthenticationRefreshRequired() {
        return getInstance().requiresAuthRefresh();
    }

    /**
     * Lock-free check that returns false during a first build, before the instance is published.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Host routing is held in static LangHostRouter state, so these three calls neither need nor
     * check an initialized SDK.
     */
    public static boolean isHostRoutingEnabled() {
        return LangHostRouter.isEnabled();
    }

    public static void setHostRoutingEnabled(boolean enabled) {
        LangHostRouter.setEnabled(enabled);
    }

    public static void setRoutingHost(String host) {
        LangHostRouter.setOverride(host);
    }

    /**
     * Passes the sink straight to Logs and does not need an initialized SDK.
     */
    public static void setLogSink(LogSink sink) {
        Logs.addSink(sink);
    }

    /**
     * Null or blank gives "-"; "  abc " trims to "len:3"; "device12345" gives
     * "len:11,suffix:2345", the last four characters of the trimmed value.
     */
    private static String maskId(String value) {
        if (isBlank(value)) {
            return "-";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= 4) {
            return "len:" + trimmed.length();
        }
        return "len:" + trimmed.length() + ",suffix:" + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * URLs with a ws, wss, http or https scheme are replaced first, up to the next whitespace, so
     * a token inside a URL is already hidden. Then each token= value up to & or whitespace is
     * redacted, line breaks become spaces, and the result is trimmed and cut to 240 chars. "failed
     * token=abc&x=1\n" becomes "failed token=<redacted>&x=1".
     */
    private static String sanitizeMessage(String message) {
        if (isBlank(message)) {
            return "";
        }
        String cleaned = message.replaceAll("(?i)\\b(?:wss?|https?)://\\S+", "<url>")
            .replaceAll("(?i)(token=)[^&\\s]+", "$1<redacted>").replace('\n', ' ').replace('\r', ' ')
            .trim();
        if (cleaned.length() <= 240) {
            return cleaned;
        }
        return cleaned.substring(0, 240);
    }

    /**
     * Gives the simple class name, plus ": " and the cleaned message only when cleaning leaves any
     * text.
     */
    private static String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        String cleaned = sanitizeMessage(message == null ? "" : message);
        if (cleaned.isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ": " + cleaned;
    }

    /**
     * Uses the TOKEN_KEY option first and the credential source key when that option is blank; the
     * output carries only the trimmed length and the first 16 hex digits of a SHA-256 hash, or
     * "token=missing".
     */
    public String describeToken() {
        if (provider == null || provider.getConfig() == null) {
            return "token=missing";
        }
        ProviderConfig config = provider.getConfig();
        String value = config.getOptions().get(TOKEN_KEY);
        if (isBlank(value)) {
            ProviderConfig.CredentialSource source = config.getCredentialSource();
            value = source == null ? null : source.getKey();
        }
        return isBlank(value)
            ? "token=missing"
            : "token=len:" + value.trim().length() + ",sha256:" + sha256Prefix(value.trim());
    }

    /**
     * Builds a one-line log summary from getAuthState, or "unavailable" when there is no cloud
     * resolver.
     */
    private String describeAuthState() {
        ResolvedCredential credential = getAuthState();
        if (credential == null) {
            return "unavailable";
        }
        return "source=" + credential.getSource() + ", hasToken=" + credential.isValid()
            + ", sid=" + credential.getToken() + ", expiresAt=" + credential.getExpiresAt()
            + ", expired=" + credential.isExpired() + ", expiringSoon=" + credential.isRefreshRequired()
            + ", usable=" + credential.isUsable() + ", requiresRefresh=" + credential.needsRefresh();
    }

    /**
     * Queries the CloudConfigClient with the stored identity; after releaseSdk those fields are
     * null and are passed through as they are.
     */
    public ResolvedCredential getAuthState() {
        if (!(configResolver instanceof CloudConfigClient)) {
            return null;
        }
        return ((CloudConfigClient) configResolver).getResolutionState(appContext, deviceId, productCode);
    }

    /**
     * Hashes the UTF-8 bytes and hex-encodes the first 8 of the 32 digest bytes, high nibble
     * first, so a leading byte 0xA3 gives "a3". Any exception gives "unavailable".
     */
    private static String sha256Prefix(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[16];
            char[] hex = "0123456789abcdef".toCharArray();
            for (int i = 0; i < 8; i++) {
                int b = hash[i] & 0xff;
                out[i * 2] = hex[b >>> 4];
                out[i * 2 + 1] = hex[b & 0x0F];
            }
            return new String(out);
        } catch (Exception ignored) {
            return "unavailable";
        }
    }

    /**
     * Modes match when neither resolver is a CloudConfigClient, or when both are and agree on
     * hasExternalToken; a mix of cloud and non-cloud never matches. Device ids go through
     * CloudConfigClient.normalizeId on each side that uses a cloud resolver, and product codes are
     * compared after trimming, so "P1" and " P1 " match.
     */
    private void checkIdentity(String deviceId, String productCode, ConfigFactory resolver) {
        boolean sameMode = !(this.configResolver instanceof CloudConfigClient)
            && !(resolver instanceof CloudConfigClient);
        if (this.configResolver instanceof CloudConfigClient && resolver instanceof CloudConfigClient) {
            CloudConfigClient current = (CloudConfigClient) this.configResolver;
            CloudConfigClient requested = (CloudConfigClient) resolver;
            sameMode = current.hasExternalToken() == requested.hasExternalToken();
        }
        String currentDeviceId = this.configResolver instanceof CloudConfigClient
            ? CloudConfigClient.normalizeId(this.deviceId)
            : this.deviceId;
        String requestedDeviceId = resolver instanceof CloudConfigClient
            ? CloudConfigClient.normalizeId(deviceId)
            : deviceId;
        boolean sameDevice = currentDeviceId.equals(requestedDeviceId);
        boolean sameProduct = this.productCode.trim().equals(productCode.trim());
        if (sameMode && sameDevice && sameProduct) {
            return;
        }
        throw new IllegalStateException(
            "SDK identity changed; call destroy() before initializing a different device, product or authentication mode");
    }

    /**
     * Waits only while a build is running and nothing is published, then clears the static
     * reference under the lock; release runs outside the lock, so a new init can start while the
     * old provider is still being released.
     */
    public static void destroy() {
        ObtuneSdk sdk;
        synchronized (INIT_LOCK) {
            if (initializing && instance == null) {
                try {
                    while (initializing && instance == null) {
                        INIT_LOCK.wait();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("等待初始化结束时被中断", e);
                }
            }
            if (instance == null) return;
            sdk = instance;
            instance = null;
        }
        long startedAt = System.currentTimeMillis();
        sdk.logger.info("destroy_begin device_id=" + maskId(sdk.deviceId) + " product_code=" + maskId(sdk.productCode)
            + " provider=" + (sdk.provider == null ? "-" : sdk.provider.getClass().getSimpleName())
            + " thread=" + Thread.currentThread().getName());
        try {
            sdk.releaseSdk();
            sdk.logger.info("destroy_complete cost_ms=" + (System.currentTimeMillis() - startedAt)
                + " initialized=" + isInitialized());
        } catch (RuntimeException | Error error) {
            sdk.logger.errorWithThrowable("destroy_failed cost_ms=" + (System.currentTimeMillis() - startedAt), error);
            throw error;
        }
    }

    /**
     * Listeners and the refresh executor go first, so no lifecycle refresh starts after the
     * provider is gone; the provider is released last, once no field refers to it.
     */
    private void releaseSdk() {
        releaseListeners();
        Provider localProvider = provider;
        provider = null;
        speechSession = null;
        appContext = null;
        deviceId = null;
        productCode = null;
        providerRegistry.clear();
        if (localProvider != null) {
            localProvider.release();
        }
    }

    /**
     * Uses the provider's own option when present; otherwise it builds a SpeechTranslator, which
     * needs recognition, translation and synthesis, each of which throws if unsupported.
     */
    public RealtimeApi getSimultaneousInterpretationService() {
        Optional<RealtimeApi> optional = requireProvider().getSynthesisOptions();
        if (optional.isPresent()) {
            return optional.get();
        }
        return new SpeechTranslator(getSpeechRecognitionService(), getTranslationService(), getSpeechSynthesisService());
    }

    /**
     * Reads the field once; it throws both before the first build and after releaseSdk.
     */
    private Provider requireProvider() {
        Provider current = provider;
        if (current == null) {
            throw new IllegalStateException("Acme provider 尚未初始化或已释放");
        }
        return current;
    }

    /**
     * These package-visible factories create the exception for each missing capability and are
     * passed as suppliers to orElseThrow below.
     */
    static IllegalStateException unsupportedSpeechSynthesis() {
        return new IllegalStateException("当前 Acme provider 不支持语音合成");
    }

    static IllegalStateException unsupportedRealtimeRecognition() {
        return new IllegalStateException("当前 Acme provider 不支持实时语音识别");
    }

    static IllegalStateException unsupportedTranslation() {
        return new IllegalStateException("当前 Acme provider 不支持翻译");
    }

    static IllegalStateException unsupportedDocumentTranslation() {
        return new IllegalStateException("当前 Acme provider 不支持文档翻译");
    }

    static IllegalStateException unsupportedSpeechRecognition() {
        return new IllegalStateException("当前 Acme provider 不支持语音识别");
    }

    static IllegalStateException unsupportedAudioTranscription() {
        return new IllegalStateException("当前 Acme provider 不支持音频转写");
    }

    static IllegalStateException unsupportedImageGeneration() {
        return new IllegalStateException("当前 Acme provider 不支持图片生成");
    }

    static IllegalStateException unsupportedLlm() {
        return new IllegalStateException("当前 Acme provider 不支持 LLM");
    }

    /**
     * Uses the same credential lookup as isAuthenticationUsable, so a missing cloud resolver gives
     * false here.
     */
    private boolean isTokenUsable() {
        ResolvedCredential credential = getAuthState();
        return credential != null && credential.isUsable();
    }

    private boolean requiresAuthRefresh() {
        ResolvedCredential credential = getAuthState();
        return credential == null || credential.needsRefresh();
    }

    /**
     * The cloud templates are used only when the resolver is a CloudConfigClient and returns at
     * least one template; with an empty template list the labels and mind-map template it returned
     * are dropped as well, in favour of MeetingMinutesConfig.empty().
     */
    private CloudConfigClient.MeetingMinutesConfig resolveAuthConfig(
        Context context, String deviceId, String productCode) {
        if (!(configResolver instanceof CloudConfigClient)) {
            logger.info("会议总结模版使用本地默认配置");
            return CloudConfigClient.MeetingMinutesConfig.empty();
        }
        CloudConfigClient.MeetingMinutesConfig config = ((CloudConfigClient) configResolver)
            .getMeetingMinutesConfig(context, deviceId, productCode);
        if (config.getTemplates().isEmpty()) {
            logger.info("会议总结模版使用本地默认配置");
            return CloudConfigClient.MeetingMinutesConfig.empty();
        }
        logger.info("会议总结模版已更新，共 " + config.getTemplates().size()
            + " 个，labels 配置 " + config.getLabels().size() + " 个");
        return config;
    }

    /**
     * Runs on the calling thread and needs a cloud resolver plus the stored identity, so it throws
     * after releaseSdk.
     */
    private String fetchCustomContent(String key) {
        if (!(configResolver instanceof CloudConfigClient)) {
            throw new IllegalStateException("当前配置解析器不支持定制内容拉取");
        }
        Context context = appContext;
        String deviceId = this.deviceId;
        String productCode = this.productCode;
        if (context == null || deviceId == null || productCode == null) {
            throw new IllegalStateException("SDK 初始化上下文缺失，无法拉取定制内容");
        }
        return ((CloudConfigClient) configResolver).getFieldValue(context, deviceId, productCode, key);
    }

    private String getVoiceName() {
        return fetchCustomContent("voice_name");
    }

    /**
     * Starts a new thread for each call; the callback runs on that thread, not on the main thread,
     * unlike the init and refresh listeners.
     */
    public void fetchCustomContentAsync(String key, StringCallback callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        new Thread(() -> {
            try {
                callback.onSuccess(fetchCustomContent(key));
            } catch (Throwable error) {
                callback.onError(error);
            }
        }, "obtune-custom-content").start();
    }

    /**
     * Same threading as fetchCustomContentAsync, with the fixed key used by getVoiceName.
     */
    public void fetchVoiceNameAsync(StringCallback callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        new Thread(() -> {
            try {
                callback.onSuccess(getVoiceName());
            } catch (Throwable error) {
                callback.onError(error);
            }
        }, "obtune-mm-voice-name").start();
    }

    /**
     * The registry holds only the provider registered in initProvider and is cleared in
     * releaseSdk, so any lookup after destroy finds nothing.
     */
    public Optional<Provider> findProvider(String name) {
        return providerRegistry.find(name);
    }

    /**
     * Taken from the provider's getImageOptions; when that is empty it throws
     * IllegalStateException.
     */
    public IntentHandler getIntentRecognitionService() {
        Optional<IntentHandler> optional = requireProvider().getImageOptions();
        if (!optional.isPresent()) {
            throw new IllegalStateException("当前 Acme provider 不支持 intent_recognition");
        }
        return optional.get();
    }

    /**
     * A startup failure is logged only as its class and sanitized message, then the same throwable
     * is rethrown to the caller.
     */
    public Dispatcher startIntentRecognition(IntentRecognitionConfig config,
                                                           RecognitionListener listener) {
        try {
            return getIntentRecognitionService().handle(config, listener);
        } catch (Throwable error) {
            logger.error("intent_recognition start failed cause=" + describeError(error));
            throw error;
        }
    }

    /**
     * Each getter below asks the provider for one option and throws the matching unsupported
     * exception when it is empty; none of them caches the result.
     */
    public StreamOpener getAudioTranscriptionService() {
        return requireProvider().getAudioOptions().orElseThrow(ObtuneSdk::unsupportedAudioTranscription);
    }

    public RecognizerFactory getRealtimeRecognitionService() {
        return requireProvider().getRecognitionOptions().orElseThrow(ObtuneSdk::unsupportedRealtimeRecognition);
    }

    public SessionOpener getDocumentTranslationService() {
        return requireProvider().getStreamingOptions().orElseThrow(ObtuneSdk::unsupportedDocumentTranslation);
    }

    public VoiceProvider getTranslationService() {
        return requireProvider().getVoiceOptions().orElseThrow(ObtuneSdk::unsupportedTranslation);
    }

    public SessionStarter getImageGenerationService() {
        return requireProvider().getLlmOptions().orElseThrow(ObtuneSdk::unsupportedImageGeneration);
    }

    public CallStarter getLlmService() {
        return requireProvider().getInterpretationOptions().orElseThrow(ObtuneSdk::unsupportedLlm);
    }

    public SynthesisProvider getSpeechSynthesisService() {
        return requireProvider().getTranslationOptions().orElseThrow(ObtuneSdk::unsupportedSpeechSynthesis);
    }

    public RecognitionApi getSpeechRecognitionService() {
        return requireProvider().getSessionFactory().orElseThrow(ObtuneSdk::unsupportedSpeechRecognition);
    }

    /**
     * This and the next three getters check isPresent themselves and throw IllegalStateException
     * with an inline message.
     */
    public VoiceTranslateChannel getMemoryConversationService() {
        Optional<VoiceTranslateChannel> optional = requireProvider().getMemoryOptions();
        if (!optional.isPresent()) {
            throw new IllegalStateException("当前 Acme provider 不支持 memory_conversation");
        }
        return optional.get();
    }

    public RequestHandler getMultimodalChatService() {
        Optional<RequestHandler> optional = requireProvider().getAsrOptions();
        if (!optional.isPresent()) {
            throw new IllegalStateException("当前 Acme provider 不支持 multimodal_chat");
        }
        return optional.get();
    }

    public RemoteService getVoiceCloneService() {
        Optional<RemoteService> optional = requireProvider().getTtsOptions();
        if (!optional.isPresent()) {
            throw new IllegalStateException("当前 Acme provider 不支持 memory_voice_clone");
        }
        return optional.get();
    }

    public SessionFactory getVoiceTranslateService() {
        Optional<SessionFactory> optional = requireProvider().getMultimodalOptions();
        if (!optional.isPresent()) {
            throw new IllegalStateException("当前 Acme provider 不支持 voice_translate");
        }
        return optional.get();
    }

    /**
     * initProvider always sets speechSession, so the lazy branch runs only after releaseSdk, where
     * getLlmService then throws because no provider is held.
     */
    public MeetingSummarizer getMeetingSummarizer() {
        if (speechSession == null) {
            speechSession = new MeetingSummarizer(getLlmService());
        }
        return speechSession;
    }

    /**
     * Each call builds a new pipeline from the current services; nothing is cached, and the call
     * fails if any one of them is unsupported.
     */
    public TextApi createSpeechTranslationPipeline() {
        return new TextApi(getSpeechRecognitionService(), getTranslationService(), getSpeechSynthesisService());
    }

    public DialogApi createAssistant() {
        return new DialogApi(getLlmService());
    }

    public MediaApi createTranscriptionPipeline() {
        return new MediaApi(getSpeechRecognitionService(), getAudioTranscriptionService());
    }

    public SpeechTranslator createSpeechTranslator() {
        return new SpeechTranslator(getSpeechRecognitionService(), getTranslationService(), getSpeechSynthesisService());
    }

    /**
     * openRecognitionStream and startRecognition both return an AudioStream but call different
     * methods on the recognition service, openStream and openSession.
     */
    public AudioStream openRecognitionStream(SpeechRecognitionConfig config, RecognitionCallback listener) {
        return getSpeechRecognitionService().openStream(config, listener);
    }

    public AudioStream startRecognition(SpeechRecognitionConfig config, RecognitionCallback listener) {
        return getSpeechRecognitionService().openSession(config, listener);
    }

    public void recognizeAudio(SpeechRecognitionConfig config, byte[] audio, RecognitionCallback listener) {
        getSpeechRecognitionService().recognize(config, audio, listener);
    }

    public void recognizeFile(AudioChunk request, RecognitionCallback listener) {
        getSpeechRecognitionService().startRecognition(request, listener);
    }

    /**
     * Uses the realtime recognizer factory, not the service used by the other recognition calls.
     */
    public RecognitionSession startRealtimeRecognition(SpeechRecognitionConfig config,
                                                               RecognitionEventListener listener) {
        return getRealtimeRecognitionService().createSession(config, listener);
    }

    public StreamHandle chat(PromptRequest request, StreamObserver listener) {
        return getLlmService().startCall(request, listener);
    }

    public RealtimeSession startMultimodalChat(SessionConfig request, ChatListener listener) {
        return getMultimodalChatService().handle(request, listener);
    }

    public VoiceTranslateSession startVoiceTranslate(VoiceTranslateConfig config, VoiceTranslateListener listener) {
        return getVoiceTranslateService().open(config, listener);
    }

    /**
     * The simpler overloads fill defaults and end here: (source, target, 16000, listener) takes
     * scene "simultaneous_interpretation", then speed 1.0F and volume 1.0F, then
     * SimultaneousConfig.createWithMode.
     */
    public AudioStream startSimultaneousInterpretation(SimultaneousConfig config,
                                                                 InterpretationListener listener) {
        return getSimultaneousInterpretationService().start(config, listener);
    }

    public AudioStream startSimultaneousInterpretation(LanguageCode source, LanguageCode target,
                                                                 int sampleRate, float speed, float volume,
                                                                 String scene, InterpretationListener listener) {
        return startSimultaneousInterpretation(
            SimultaneousConfig.createWithMode(source, target, sampleRate, speed, volume, scene), listener);
    }

    public AudioStream startSimultaneousInterpretation(LanguageCode source, LanguageCode target,
                                                                 int sampleRate, float speed, float volume,
                                                                 InterpretationListener listener) {
        return startSimultaneousInterpretation(source, target, sampleRate, speed, volume,
            "simultaneous_interpretation", listener);
    }

    public AudioStream startSimultaneousInterpretation(LanguageCode source, LanguageCode target,
                                                                 int sampleRate, String scene,
                                                                 InterpretationListener listener) {
        return startSimultaneousInterpretation(source, target, sampleRate, 1.0F, 1.0F, scene, listener);
    }

    public AudioStream startSimultaneousInterpretation(LanguageCode source, LanguageCode target,
                                                                 int sampleRate, InterpretationListener listener) {
        return startSimultaneousInterpretation(source, target, sampleRate, "simultaneous_interpretation", listener);
    }

    /**
     * Each call builds a fresh TextApi through createSpeechTranslationPipeline.
     */
    public void translateSpeech(SpeechTranslationConfig2 request, SpeechTranslationListener listener) {
        createSpeechTranslationPipeline().translateSpeech(request, listener);
    }

    public void translateSpeech(byte[] audio, LanguageCode source, LanguageCode target, int sampleRate,
                                float speed, float volume, String scene, SpeechTranslationListener listener) {
        translateSpeech(SpeechTranslationConfig2.createWithMode(audio, source, target, sampleRate, volume, speed, scene),
            listener);
    }

    public void translateSpeech(byte[] audio, LanguageCode source, LanguageCode target, int sampleRate,
                                float speed, float volume, SpeechTranslationListener listener) {
        // Default scene is "speech_translation_synthesis"; the overload without speed and volume
        // uses 1.0F for both.
        translateSpeech(audio, source, target, sampleRate, speed, volume, "speech_translation_synthesis", listener);
    }

    public void translateSpeech(byte[] audio, LanguageCode source, LanguageCode target, int sampleRate,
                                String scene, SpeechTranslationListener listener) {
        translateSpeech(audio, source, target, sampleRate, 1.0F, 1.0F, scene, listener);
    }

    public void translateSpeech(byte[] audio, LanguageCode source, LanguageCode target, int sampleRate,
                                SpeechTranslationListener listener) {
        translateSpeech(audio, source, target, sampleRate, "speech_translation_synthesis", listener);
    }

    public void synthesize(SpeechSynthesisRequest request, SynthesisListener listener) {
        getSpeechSynthesisService().open(request, listener);
    }

    /**
     * Wraps the arguments in a SpeechSynthesisRequest; the shorter overload uses the scene
     * "speech_synthesis".
     */
    public void synthesize(String text, LanguageCode language, float speed, float volume, AudioSpec format,
                           String scene, SynthesisListener listener) {
        synthesize(new SpeechSynthesisRequest(text, language, speed, volume, format, scene), listener);
    }

    public void synthesize(String text, LanguageCode language, float speed, float volume, AudioSpec format,
                           SynthesisListener listener) {
        synthesize(text, language, speed, volume, format, "speech_synthesis", listener);
    }

    /**
     * Null arguments fail before the synthesis service is looked up, so NullPointerException comes
     * before any unsupported-capability error.
     */
    public void queryVoices(VoiceConfig request, StateObserver callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getSpeechSynthesisService().listVoices(request, callback);
    }

    public void prepareSynthesis(SpeechSynthesisRequest request) {
        Objects.requireNonNull(request, "request 不能为空");
        getSpeechSynthesisService().prepare(request);
    }

    /**
     * Goes through getSpeechSynthesisService, so it throws when synthesis is unsupported or no
     * provider is held.
     */
    public void stopSynthesis() {
        getSpeechSynthesisService().stop();
    }

    public void translate(String text, LanguageCode source, LanguageCode target, VoiceListener callback) {
        getTranslationService().open(new Translation(text, source, target), callback);
    }

    /**
     * Passes null as the source language into the Translation.
     */
    public void translate(String text, LanguageCode target, VoiceListener callback) {
        translate(text, null, target, callback);
    }

    /**
     * Needs no provider; it rejects a null code with IllegalArgumentException and fills the other
     * two descriptor fields with null.
     */
    public VoiceDescriptor autoLanguageOptions(LanguageCode languageCode) {
        if (languageCode == null) {
            throw new IllegalArgumentException("languageCode 不能为空");
        }
        return new VoiceDescriptor(AUTO_MODE, null, null, languageCode);
    }

    /**
     * Only the callback is checked; a null request is passed on as it is.
     */
    public void transcribeAudio(TranscriptionRequest request, ResponseObserver callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getAudioTranscriptionService().open(request, callback);
    }

    public void generateImage(ImageGeneration request, EventObserver callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getImageGenerationService().open(request, callback);
    }

    public void translateDocument(DocumentTranslation request, ResultObserver callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getDocumentTranslationService().open(request, callback);
    }

    /**
     * Each conversation method below checks its arguments and then calls one method on the
     * provider's memory conversation channel; the channel method names differ from the public
     * names, and the id arguments are passed on without checks.
     */
    public void getConversation(String conversationId, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendClose(conversationId, callback);
    }

    public void deleteConversation(String conversationId, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendCancel(conversationId, callback);
    }

    public void createConversation(SessionInfo request, ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendUpdateRequest(request, callback);
    }

    public void updateConversation(SessionInfo request, ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendConfigRequest(request, callback);
    }

    public void appendConversationTurn(ConversationTurn request, ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendTranslateRequest(request, callback);
    }

    public void deleteSessionTitle(long titleId, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendDelay(titleId, callback);
    }

    public void queryConversations(ConnectionConfig query, ResponseCallback2 callback) {
        Objects.requireNonNull(query, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendTextRequest(query, callback);
    }

    public void deleteConversationTurn(long turnId, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendPing(turnId, callback);
    }

    public void clearUserConversations(String userId, ResponseCallback2 callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendTextMessage(userId, callback);
    }

    public void searchMemory(ServiceConfig request, ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendAudioFrame(request, callback);
    }

    public void updateConversationTurn(ConversationRecord request, ResponseCallback2 callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getMemoryConversationService().sendCommit(request, callback);
    }

    /**
     * The voice clone calls follow the same pattern against the service from getVoiceCloneService,
     * with ResponseCallback instead of ResponseCallback2.
     */
    public void createVoiceClone(FileUploadRequest request, ResponseCallback callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getVoiceCloneService().uploadFile(request, callback);
    }

    public void getVoiceClone(long voiceId, ResponseCallback callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getVoiceCloneService().fetchTaskResult(voiceId, callback);
    }

    public void updateVoiceClone(TaskQuery request, ResponseCallback callback) {
        Objects.requireNonNull(request, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getVoiceCloneService().queryTask(request, callback);
    }

    public void deleteVoiceClone(long voiceId, ResponseCallback callback) {
        Objects.requireNonNull(callback, "callback 不能为空");
        getVoiceCloneService().cancelTask(voiceId, callback);
    }

    public void listVoiceClones(SessionRequest query, ResponseCallback callback) {
        Objects.requireNonNull(query, "request 不能为空");
        Objects.requireNonNull(callback, "callback 不能为空");
        getVoiceCloneService().startSession(query, callback);
    }

}
