package converter.gson;

import B5.Z_2;
import B5.m_2;
import B5.n_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import json.JsonResponseBodyConverter;

/**
 * 使用 Gson 进行序列化/反序列化的转换器工厂。
 */
public final class GsonConverterFactory extends m_2 {
        /**
         * Shared by every converter this factory creates, so one Gson configuration governs both
         * request and response bodies.
         */
        public final Gson gson;

        public GsonConverterFactory(Gson gson) {
                this.gson = gson;
        }

        // 请求体转换器
        @Override
        public n_2 a(Type type) {
                // The adapter is resolved once per type here and reused by the converter on every
                // call.
                TypeToken<?> typeToken = TypeToken.get(type);
                TypeAdapter<?> adapter = gson.getAdapter(typeToken);
                return new GsonRequestBodyConverter(gson, adapter);
        }

    // 响应体转换器
    @Override
    public n_2 b(Type type, Annotation[] annotations, Z_2 retrofit) {
        // Annotations and the retrofit argument are ignored; only the type selects the adapter.
        TypeToken<?> typeToken = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(typeToken);
        return new JsonResponseBodyConverter(gson, adapter, 3);
    }

}
