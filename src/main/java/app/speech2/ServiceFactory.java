/*
 * Provides a set of no-argument factories, one per static instance, each returning a different
 * service or resource when invoked, chosen by its kind. Several kinds ask the lazily obtained
 * NetHelper to create the SpeechService or SpeechConfig2 API. Others return shared singletons, new
 * empty lists, coroutine scopes on the IO dispatcher, or channels. Kind 9 does the most work: it
 * picks a base URL and builds an OkHttp client with five-minute timeouts, no proxy and the ChatApi
 * interceptor. It stores the host, client and disk cache in ChatApi's static fields, then returns
 * a new ChatApi.
 */
package app.speech2;

import android.content.Context;

import app.api.SpeechConfig2;
import app.api.SpeechService;
import app.store.KeyStore;
import com.daltenix.eyeEar.utils.SdkLog;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.cache.DiskLruCache;

public final class ServiceFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * The first constructor argument is the lambda arity, 0 for each instance here; the second is
     * the kind that invoke switches on.
     */
    public static final ServiceFactory EMPTY_PROVIDER = new ServiceFactory(0, 0);
    public static final ServiceFactory SPEECH_SERVICE = new ServiceFactory(0, 1);
    public static final ServiceFactory DEFAULT_STORE = new ServiceFactory(0, 2);
    public static final ServiceFactory SPEECH_CONFIG = new ServiceFactory(0, 3);
    public static final ServiceFactory SPEECH_SERVICE_ALT = new ServiceFactory(0, 4);
    public static final ServiceFactory IO_DISPATCHER = new ServiceFactory(0, 5);
    public static final ServiceFactory EMPTY_LIST_A = new ServiceFactory(0, 6);
    public static final ServiceFactory EMPTY_LIST_B = new ServiceFactory(0, 7);
    public static final ServiceFactory DEFAULT_VALUE_PROVIDER = new ServiceFactory(0, 8);
    public static final ServiceFactory CHAT_API = new ServiceFactory(0, 9);
    public static final ServiceFactory SPEECH_SERVICE_B = new ServiceFactory(0, 10);
    public static final ServiceFactory MAX_QUEUE = new ServiceFactory(0, 11);
    public static final ServiceFactory EMPTY_LIST_C = new ServiceFactory(0, 12);
    public static final ServiceFactory DISPATCHER_D = new ServiceFactory(0, 13);
    public static final ServiceFactory RECORDER_PROVIDER = new ServiceFactory(0, 14);
    public static final ServiceFactory EMPTY_LIST_D = new ServiceFactory(0, 15);
    public static final ServiceFactory QUEUE_ZERO = new ServiceFactory(0, 16);
    public static final ServiceFactory DEFAULT_DISPATCHER = new ServiceFactory(0, 17);
    /**
     * Kinds 0 to 16 have their own cases; 17 and any other value fall to the default, which
     * creates a new IO scope.
     */
    public final int kind;

    public ServiceFactory(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public final Object invoke() {
        // Stays null unless the built client carries a Cache, and is then written to ChatApi.cache
        // as null.
        DiskLruCache cacheManager = null;
        switch (this.kind) {
            case 0:
                // Hands out the shared EisTask instead of building a new one.
                return ServiceHolder.INSTANCE;
            case 1:
                NetHelper serviceLazy = NetHelper.Companion.getHelperLazy();
                // Kinds 1, 4 and 10 run identical code; whether repeated calls yield the same
                // object depends on createService.
                return (SpeechService) serviceLazy.createService(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SpeechService.class));
            case 2:
                return KeyStore.getInstance();
            case 3:
                NetHelper serviceLazy2 = NetHelper.Companion.getHelperLazy();
                return (SpeechConfig2) serviceLazy2.createService(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SpeechConfig2.class));
            case 4:
                NetHelper serviceLazy3 = NetHelper.Companion.getHelperLazy();
                return (SpeechService) serviceLazy3.createService(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SpeechService.class));
            case 5:
                // Every call makes a new scope, and CoroutineScope adds its own Job when the
                // context lacks one, so cancelling one scope leaves scopes from other calls
                // running.
                return kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO());
            case 6:
                // Kinds 6, 7, 12 and 15 each return a new, empty, mutable ArrayList per call, so
                // callers never share a list through these.
                return new ArrayList();
            case 7:
                return new ArrayList();
            case 8:
                // Kinds 2 and 8 return the same KeyStore singleton.
                return KeyStore.getInstance();
            case 9:
                ChatApi chatApi = new ChatApi();
                Context context = ChatApi.context;
                Object f = KeyStore.getInstance();
                String baseUrl;
                // The debug flag picks the base URL (or the backend setting). The choice is stored
                // in ChatApi.host before the client is built.
                if (KeyStore.getInstance().testEnv) {
                    SdkLog.log(2, "debug url", "ChatApi");
                    baseUrl = BackendUrl.base("http://test-api.service.example");
                } else {
                    SdkLog.log(2, "product url", "ChatApi");
                    baseUrl = BackendUrl.base("https://api.service.example");
                }
                ChatApi.host = baseUrl;
                // A fresh builder per call means every kind 9 invocation creates a separate client
                // with its own connection pool.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MINUTES;
                // One five-minute limit is set for each phase: connecting, reading and writing.
                builder.connectTimeout(5L, unit);
                builder.readTimeout(5L, unit);
                builder.writeTimeout(5L, unit);
                String tag = ChatApi.tag;
                ChatApi.tag = tag;
                // NO_PROXY makes the client connect directly, ignoring any system proxy settings.
                builder.proxy(Proxy.NO_PROXY);
                List<Interceptor> interceptors = builder.interceptors();
                Interceptor interceptor = ChatApi.INTERCEPTOR;
                // The contains check keeps the same interceptor from being added twice to the
                // builder's list.
                if (!interceptors.contains(interceptor)) {
                    builder.addInterceptor(interceptor);
                }
                OkHttpClient client = builder.build();
                // the interceptor must also be present on the built client
                if (!client.interceptors().contains(interceptor)) {
                    client = client.newBuilder().addInterceptor(interceptor).build();
                }
                ChatApi.client = client;
                // cache() is null unless a Cache was set on the builder. In that case ChatApi.cache
                // is set to null.
                Cache cache = client.cache();
                if (cache != null) {
                    // getCache$okhttp is OkHttp's internal accessor for the DiskLruCache behind a
                    // Cache.
                    DiskLruCache diskLruCache = cache.getCache$okhttp();
                    cacheManager = diskLruCache;
                }
                ChatApi.cache = cacheManager;
                // Every kind 9 call builds a new ChatApi and overwrites its shared fields.
                return chatApi;
            case 10:
                NetHelper serviceLazy4 = NetHelper.Companion.getHelperLazy();
                return (SpeechService) serviceLazy4.createService(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SpeechService.class));
            case 11:
                // A capacity of Integer.MAX_VALUE makes the channel unlimited, so send does not
                // suspend even though the overflow policy is SUSPEND.
                return kotlinx.coroutines.channels.ChannelKt.Channel(Integer.MAX_VALUE, kotlinx.coroutines.channels.BufferOverflow.SUSPEND, null);
            case 12:
                return new ArrayList();
            case 13:
                return kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO());
            case 14:
                // Reads the recorder field at each call, so callers get whatever it holds at that
                // moment.
                return RecorderHolder.recorder;
            case 15:
                return new ArrayList();
            case 16:
                // Capacity 0 makes a rendezvous channel: each send suspends until a receiver takes
                // the element.
                return kotlinx.coroutines.channels.ChannelKt.Channel(0, kotlinx.coroutines.channels.BufferOverflow.SUSPEND, null);
            default:
                return kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO());
        }
    }
}
