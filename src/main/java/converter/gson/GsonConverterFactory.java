/*
 * Retrofit converter factory built on one Gson instance. For each requested type it asks Gson for
 * a TypeAdapter through a TypeToken. It then returns a GsonRequestBodyConverter to turn call
 * arguments into bodies, or a JsonResponseBodyConverter to parse response bodies. Both converters
 * share the factory's Gson, so its settings apply in both directions.
 */
package converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import json.JsonResponseBodyConverter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 使用 Gson 进行序列化/反序列化的转换器工厂。
 */
public final class GsonConverterFactory extends Converter.Factory {
        public final Gson gson;

        public GsonConverterFactory(Gson gson) {
                this.gson = gson;
        }

        /**
         * Same as calling the constructor; the Gson passed in is used for every converter this
         * factory makes.
         */
        public static GsonConverterFactory create(Gson gson) {
                return new GsonConverterFactory(gson);
        }

        // 请求体转换器
        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                        Annotation[] methodAnnotations, Retrofit retrofit) {
                TypeToken<?> typeToken = TypeToken.get(type);
                // Gson caches adapters per type, so asking again for each Retrofit method costs
                // little after the first lookup.
                TypeAdapter<?> adapter = gson.getAdapter(typeToken);
                return new GsonRequestBodyConverter(gson, adapter);
        }

    // 响应体转换器
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        TypeToken<?> typeToken = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(typeToken);
        // The response side hands the same Gson and adapter, plus a constant argument, to the JSON
        // body converter from the json package.
        return new JsonResponseBodyConverter(gson, adapter, 3);
    }

}
