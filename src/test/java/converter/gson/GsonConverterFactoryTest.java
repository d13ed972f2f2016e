package converter.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The converter the backend calls are built with (NetHelper: GsonConverterFactory.create(Gson())). */
public class GsonConverterFactoryTest {
    static final class Item {
        String name;
        int count;
    }

    interface Api {
        @POST("echo")
        Call<Item> echo(@Body Item item);
    }

    private HttpServer server;
    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<String> reply = new AtomicReference<>();
    private Api api;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        api = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build()
                .create(Api.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void writesTheRequestAsJsonAndReadsTheReply() throws IOException {
        Item item = new Item();
        item.name = "cup";
        item.count = 2;
        reply.set("{\"name\":\"mug\",\"count\":3}");

        Item answer = api.echo(item).execute().body();

        assertEquals("application/json; charset=UTF-8 {\"name\":\"cup\",\"count\":2}", received.get());
        assertEquals("mug", answer.name);
        assertEquals(3, answer.count);
    }

    @Test
    public void rejectsAReplyWithMoreAfterTheJsonValue() {
        reply.set("{\"name\":\"mug\"} {}");

        assertThrows(IOException.class, () -> api.echo(new Item()).execute());
    }
}
