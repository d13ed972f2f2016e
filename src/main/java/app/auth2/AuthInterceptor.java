/*
 * OkHttp interceptor that reads the String tag on each outgoing request and, for three known tag
 * values, adds credentials taken from the KeyStore singleton's keyResult. The credentials go in
 * either as two signing headers or as extra query parameters. A request with no String tag passes
 * through as it is. An unknown tag is rebuilt from its own builder with the same URL and headers.
 * Keys are read from the store on every request, so whatever it holds at call time is what gets
 * sent.
 */
package app.auth2;

import kotlin.jvm.internal.Intrinsics;

import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.OverseasConfigModel;

import app.store.KeyStore;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Adds the credentials selected by the request's String tag as headers or query parameters. */
public final class AuthInterceptor implements Interceptor {

  @Override public Response intercept(Chain chain) throws java.io.IOException {
    Intrinsics.checkNotNullParameter(chain, "chain");
    Request oldRequest = chain.request();
    // Request.tag(Class) returns only a tag attached under the String type, so tags of other types
    // are ignored here.
    String tag = oldRequest.tag(String.class);
    // With no tag the original Request object is sent as is, and no builder copy is made.
    if (tag == null){
      return chain.proceed(oldRequest);
    }
    Request.Builder newRequestBuilder = oldRequest.newBuilder();
    HttpUrl oldUrl = oldRequest.url();
    // Starts as the old URL, so the header-only branch and the default branch send to the same
    // address.
    HttpUrl newUrl = oldUrl;
    switch (tag){
      case "Hoinnet":
        Object instance = KeyStore.getContext();
        KeyResult keyResult = KeyStore.instance().keyResult();

        newUrl = oldUrl.newBuilder().build();
        // addHeader appends rather than replaces, so a request that already has appsign or
        // authsign ends up carrying both values.
        newRequestBuilder.addHeader("appsign", keyResult.getApiRefreshKey())
              .addHeader("authsign", keyResult.getUserAccessKey());
        break;
      case "AK_SN":
        instance = KeyStore.getContext();
        OverseasConfigModel azureConfig = KeyStore.instance().keyResult().getAzureConfig();

        HttpUrl.Builder urlBuilder = oldUrl.newBuilder();
        // addQueryParameter also appends: a URL /x?ak=1 becomes /x?ak=1&ak=<ak>&sn=<sn>, keeping
        // the earlier value.
        urlBuilder.addQueryParameter("ak", azureConfig.getAk())
              .addQueryParameter("sn", azureConfig.getSn());
        newUrl = urlBuilder.build();
        break;
      case "REFRESH_ACCOUNT_TOKEN":
        instance = KeyStore.getContext();
        keyResult = KeyStore.instance().keyResult();

        HttpUrl.Builder urlBuilder1 = oldUrl.newBuilder();
        // Client-credentials request: the id and secret come from keyResult's app key pair,
        // grant_type is a fixed literal, and all three travel in the query string.
        urlBuilder1
              .addQueryParameter("client_id", keyResult.getTtsAppKey())
              .addQueryParameter("client_secret", keyResult.getTtsAppSecret())
              .addQueryParameter("grant_type", "client_credentials");
        newUrl = urlBuilder1.build();
        break;

      default:
        break;
    }
    // Every tagged request, including one with an unknown tag, is rebuilt here with newUrl.
    return chain.proceed(
          newRequestBuilder.url(newUrl)
                .build()
          );
  }
}
