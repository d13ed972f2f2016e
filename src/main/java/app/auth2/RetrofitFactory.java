/*
 * Zero-argument function that builds a new OkHttp client and a new Retrofit instance with a Gson
 * converter each time invoke runs. The base URL is chosen from KeyStore's testEnv flag and then
 * passed through BackendUrl.base. Nothing is cached, so a caller that wants one shared Retrofit
 * must keep the result itself.
 */
package app.auth2;

import app.speech2.BackendUrl;
import app.store.KeyStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;

import java.net.Proxy;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

  /** Builds the Retrofit instance for the API backend, using the test host in the test environment. */
  public final class RetrofitFactory extends Lambda implements Function0 {
    /**
     * Arity 0 matches Function0. The function object is shared, but each Retrofit it returns is
     * new.
     */
    public static final RetrofitFactory INSTANCE = new RetrofitFactory(0);

    public RetrofitFactory(int arity){
      super(arity);
    }

    @Override public Object invoke(){
        // Goes direct with no system proxy, and allows ten minutes each for connect, read and
        // write, so slow transfers are not cut off by OkHttp's default timeouts.
        OkHttpClient client = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
              .connectTimeout(10, TimeUnit.MINUTES)
              .readTimeout(10, TimeUnit.MINUTES)
              .writeTimeout(10, TimeUnit.MINUTES)
              .build();
        Retrofit.Builder b = new Retrofit.Builder();

        Object applicationContext = KeyStore.getContext();
        // testEnv is read on every invoke, so changing it affects only Retrofit instances built
        // afterwards.
        String baseUrl = BackendUrl.base(KeyStore.instance().testEnv ? "http://test-api.service.example" : "https://api.service.example");
        b.baseUrl(baseUrl);
        Objects.requireNonNull(client, "client == null");
        b.client(client);
        Gson gson = new Gson();
        b.addConverterFactory(GsonConverterFactory.create(gson));
        return b.build();
    }
  }
