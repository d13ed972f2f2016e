package app.auth2;

import app.AppGlobals;

import config.KeyConfigManager;

import B5.Y_2;

import W3.l_2;

import com.google.gson.Gson;

import java.net.Proxy;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

  /** Builds the Retrofit instance for the API backend, using the test host in the test environment. */
  public final class RetrofitFactory extends l_2 implements V3.a_2 {
    /**
     * This is a shared instance, but invoke() still builds a new client on every call.
     */
    public static final RetrofitFactory INSTANCE = new RetrofitFactory(0);

    public RetrofitFactory(int arity){
      super(arity);
    }

    @Override public Object invoke(){
        // NO_PROXY makes OkHttp ignore any system proxy. Connect, read and write may each wait up
        // to ten minutes.
        OkHttpClient client = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
              .connectTimeout(10, TimeUnit.MINUTES)
              .readTimeout(10, TimeUnit.MINUTES)
              .writeTimeout(10, TimeUnit.MINUTES)
              .build();
        Y_2 b = new Y_2();

        Object applicationContext = AppGlobals.context;
        // testEnv is read when invoke() runs, so switching it affects only instances built
        // afterwards.
        String baseUrl = KeyConfigManager.instance().testEnv ? "http://test-api.service.example" : "https://api.service.example";
        b.a(baseUrl);
        Objects.requireNonNull(client, "client == null");
        b.a = client;
        Gson gson = new Gson();
        C5.a_2 requestBody1 = new C5.a_2(gson);
        b.c.add(requestBody1);
        return b.b();
    }
  }
