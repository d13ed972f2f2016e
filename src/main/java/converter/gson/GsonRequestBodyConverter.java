/*
 * Turns a value into a JSON request body. It writes the value with the Gson TypeAdapter through a
 * UTF-8 writer into an in-memory okio Buffer. It then wraps the buffered bytes in a RequestBody
 * with a JSON media type.
 */
package converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

/**
 * 请求体 Gson 转换器，将 Java 对象序列化为 JSON RequestBody。
 */
public final class GsonRequestBodyConverter implements Converter<Object, RequestBody> {
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=UTF-8");

    public final Gson gson;
    public final TypeAdapter adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public RequestBody convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        OutputStreamWriter osw =
                new OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8);
        // Creating the writer through Gson applies its settings, such as null serialization and
        // pretty printing, to the output.
        JsonWriter jsonWriter = gson.newJsonWriter(osw);
        adapter.write(jsonWriter, value);
        // Closing flushes the OutputStreamWriter's buffered characters into the Buffer; reading
        // the buffer before this could give an empty or cut-off body.
        jsonWriter.close();
        // 读取缓冲区中的全部内容
        return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString(buffer.size()));
    }
}
