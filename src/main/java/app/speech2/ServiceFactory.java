package app.speech2;

import android.content.Context;

import api.SpeechConfig2;
import api.SpeechService;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpUtils;
import okhttp3.internal.cache.DiskLruCache;

/**
 * Lazy providers keyed by kind, with invoke() switching on it. The names do not all match what is
 * returned: kind 0 yields an EisTask, and kinds 1, 4 and 10 build the same SpeechService.
 */
public final class ServiceFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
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
    public final int kind;

    public ServiceFactory(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public final Object invoke() {
        m2.g_2 cacheManager = null;
        // A kind without its own case falls to default, which returns the same as kinds 5 and 13.
        switch (this.kind) {
            case 0:
                return ServiceHolder.INSTANCE;
            case 1:
                H3.l_2 serviceLazy = NetHelper.serviceLazy;
                return (SpeechService) g2.c_2.f().a(W3.u_2.a.b(SpeechService.class));
            case 2:
                return ConstantsHolder.instance;
            case 3:
                H3.l_2 serviceLazy2 = NetHelper.serviceLazy;
                return (SpeechConfig2) g2.c_2.f().a(W3.u_2.a.b(SpeechConfig2.class));
            case 4:
                H3.l_2 serviceLazy3 = NetHelper.serviceLazy;
                return (SpeechService) g2.c_2.f().a(W3.u_2.a.b(SpeechService.class));
            case 5:
                u5.e_2 defaultScheduler = n5.C_2.a;
                return n5.v_2.a(u5.d_2.c);
            // Kinds 6, 7, 12 and 15 each return a new ArrayList per call, so callers never share a
            // list.
            case 6:
                return new ArrayList();
            case 7:
                return new ArrayList();
            case 8:
                return DefaultValueHolder.INSTANCE;
            case 9:
                ChatApi chatApi = new ChatApi();
                Context context = k2.a_2.a;
                Object f = N1.b_2.f;
                String baseUrl;
                // The debug flag picks the base URL. The choice is stored in k2.a_2.b before the
                // client is built.
                if (f3.f_2.i().c) {
                    com.daltenix.eyeEar.utils.SdkLog.log(2, "debug url", "ChatApi");
                    baseUrl = "http://test-api.service.example";
                } else {
                    com.daltenix.eyeEar.utils.SdkLog.log(2, "product url", "ChatApi");
                    baseUrl = "https://api.service.example";
                }
                k2.a_2.b = baseUrl;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MINUTES;
                // Connect, read and write each time out separately after 5 minutes.
                builder.connectTimeout(5L, unit);
                builder.readTimeout(5L, unit);
                builder.writeTimeout(5L, unit);
                String tag = k2.a_2.e;
                k2.a_2.e = tag;
                // NO_PROXY makes requests bypass any system proxy setting.
                builder.proxy(Proxy.NO_PROXY);
                List<Interceptor> interceptors = builder.interceptors();
                p2.b_2 interceptor = p2.b_2.a;
                // Checking first ensures the interceptor is never added twice.
                if (!interceptors.contains(interceptor)) {
                    builder.addInterceptor(interceptor);
                }
                OkHttpClient client = builder.build();
                // the interceptor must also be present on the built client
                if (!client.interceptors().contains(interceptor)) {
                    client = client.newBuilder().addInterceptor(interceptor).build();
                }
                k2.a_2.c = client;
                // cache() is null unless a Cache was set on the builder. In that case k2.a_2.d is
                // set to null.
                Cache cache = client.cache();
                if (cache != null) {
                    DiskLruCache diskLruCache = OkHttpUtils.diskLruCache(cache);
                    cacheManager = new m2.g_2(diskLruCache);
                }
                k2.a_2.d = cacheManager;
                // Every kind 9 call builds a new ChatApi and overwrites the shared k2.a_2 fields.
                return chatApi;
            case 10:
                H3.l_2 serviceLazy4 = NetHelper.serviceLazy;
                return (SpeechService) g2.c_2.f().a(W3.u_2.a.b(SpeechService.class));
            case 11:
                return p5.j_2.a(Integer.MAX_VALUE, null, 6);
            case 12:
                return new ArrayList();
            case 13:
                u5.e_2 defaultScheduler2 = n5.C_2.a;
                return n5.v_2.a(u5.d_2.c);
            case 14:
                return RecorderHolder.recorder;
            case 15:
                return new ArrayList();
            case 16:
                return p5.j_2.a(0, null, 7);
            default:
                u5.e_2 defaultScheduler3 = n5.C_2.a;
                return n5.v_2.a(u5.d_2.c);
        }
    }
}
