package json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Reads a response body as JSON through a Gson adapter. The factory builds it with kind 3, the
 * only kind in the tree.
 */
public final class JsonResponseBodyConverter implements Converter<ResponseBody, Object> {
    public final Gson gson;
    public final TypeAdapter adapter;
    public final int kind;

    public JsonResponseBodyConverter(Gson gson, TypeAdapter adapter, int kind) {
        this.gson = gson;
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public Object convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            Object result = adapter.read(jsonReader);
            // Anything after the first JSON value makes the body invalid.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            value.close();
        }
    }
}
