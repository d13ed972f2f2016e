/*
 * Sends each request and, for requests tagged "Hoinnet", tries to repair authentication before
 * sending it once more. A 501 response leads to a refresh call that swaps in new keys from
 * KeyStore. Any other failure, when no userRefreshKey is stored, leads to a signed app-key login
 * that stores an access token. In both cases the original request is then retried, and that second
 * response is returned unchecked.
 */
package app.auth2

import app.network.AuthSyncApi
import com.daltenix.eyeEar.utils.JsonUtils
import app.store.KeyStore
import com.daltenix.eyeEar.data.Auth2Result
import com.daltenix.eyeEar.data.Oauth2Body
import com.daltenix.eyeEar.data.RefreshTokenResult
import okhttp3.Interceptor
import okhttp3.Response

/***** 处理 Hoinnet 请求：返回 501 时刷新 accessKey，没有 userRefreshKey 时获取 access_token，然后重试原请求 */
class AuthInterceptor2 : Interceptor {

    /**
     * The Retrofit service is created on first use only, so requests that never reach the auth
     * paths build no service.
     */
    private val apiLazy: Lazy<AuthSyncApi> = lazy {
        val apiService: AuthSyncApi = (RetrofitFactory.INSTANCE.invoke() as retrofit2.Retrofit)
            .create(AuthSyncApi::class.java)
        apiService
    }

    /**
     * Delegates to apiLazy, so both properties resolve to the same service instance.
     */
    private val authSyncApi: Lazy<AuthSyncApi> = lazy {
        apiLazy.value
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request always goes out first, and the key state is read only after its response
        // arrives.
        val response = chain.proceed(request)
        val keyResult = KeyStore.instance.getKeyResult()

        if ("Hoinnet" == request.tag(String::class.java)) {
            // This check runs before the generic failure branch, so a 501 never leads to login,
            // even when no refresh key is stored.
            if (response.code == 501) {
                /***** 返回码是 501, 说明需要刷新 access_key 啦 */
                response.close()

                val userRefreshKey = keyResult.userRefreshKey
                // The refresh call runs synchronously on the interceptor's thread and is sent even
                // when userRefreshKey is null or empty.
                val response = authSyncApi.value.refresh(
                    "Hoinnet",
                    mapOf("refreshKey" to userRefreshKey)
                ).execute()

                if (response.isSuccessful) {
                    val result = response.body()?.string() ?: ""
                    if (result.length > 0) {
                        val authResult =
                            JsonUtils.fromJson<RefreshTokenResult>(
                                result,
                                RefreshTokenResult::class.java
                            )
                        // Keys are replaced only when the code is 0 and data is present; otherwise
                        // the stored keys stay as they were.
                        if (authResult != null && authResult.code == 0) {
                            authResult.data?.let {
                                KeyStore.instance.updateKeyResult(
                                    keyResult.copy(
                                        userRefreshKey = it.refreshKey,
                                        userAccessKey = it.accessKey
                                    )
                                )
                            }
                        }
                    }
                }
                // The retry happens whether or not the refresh succeeded.
                return chain.proceed(request);
            } else if (!response.isSuccessful && keyResult.userRefreshKey.isNullOrEmpty()) {
                /***** 没有 userRefreshKey 时，用签名后的 app_key 获取 access_token */
                response.close()
                var params = Oauth2Body("YOUR_APP_KEY")
                // The sign is computed from the unsigned body and copied into a new instance,
                // while the timestamp and v come from the Oauth2Body defaults.
                params = params.copy(sign = params.montageSign("YOUR_APP_SECRET"))
                var response = authSyncApi.value.login(
                    mapOf(
                        "app_key" to params.app_key,
                        "timestamp" to params.timestamp.toString(),
                        "v" to params.v.toString(),
                        "sign" to params.sign
                    )
                ).execute();

                // A failed login leaves the stored keys unchanged before the retry.
                if (response.isSuccessful) {
                    val responseBody = response.body()?.string() ?: ""
                    val authResult =
                        JsonUtils.fromJson<Auth2Result>(responseBody, Auth2Result::class.java)
                    authResult?.let {

                        // Only accessToken is stored, so this login repeats on every failed tagged
                        // request while userRefreshKey stays empty.
                        KeyStore.instance.updateKeyResult(
                            keyResult.copy(
                                accessToken = it.data?.access_token ?: ""

                            )
                        )
                    }

                }

                return chain.proceed(request);
            }
        }
        /***** 正常响应，直接返回即可*/
        return response
    }
}
