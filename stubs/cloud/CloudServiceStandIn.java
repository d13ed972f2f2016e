// Stands in for the obtune SDK's cloud services (the lang/api hosts of app.endpoint.ApiEndpoints):
// one loopback server on an ephemeral port that speaks each service's HTTP and WebSocket protocol
// and answers with values computed from what it receives. Point the SDK at it with the system
// property obtune.baseUrl (LangHostRouter.BASE_URL_PROPERTY), e.g. "-Dobtune.baseUrl=" + baseUrl().
package cloud;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each recorded HTTP request by its exact path to a handler. Generated images, licence
 * calls and the memory service are matched by path prefix instead. Any exception a handler throws
 * becomes a 500 response whose body is the exception text. The request line and headers are
 * appended to received and receivedHeaders before routing, and text frames and closes from
 * upgraded sockets go into received too, so a test can check the order of calls. Socket subclasses
 * keep the last message typed "start", and the interpretation and voice-translate handlers read
 * their languages from it, so a client that sends audio or record_stop before it gets an error
 * frame back. Generated images and memory rows live in instance maps shared by all connections, so
 * they persist across requests for as long as this server object does.
 */
public final class CloudServiceStandIn extends Dispatcher {
    public static final String BASE_URL_PROPERTY = "obtune.baseUrl";
    private static CloudServiceStandIn shared;

    private final MockWebServer server = new MockWebServer();
    /** Every request line and every text frame received, newest last. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Headers of every HTTP request, newest last. */
    public final List<Headers> receivedHeaders = new CopyOnWriteArrayList<>();

    /** Starts one server for this class loader (once) and points obtune.baseUrl at it (every call). */
    public static synchronized CloudServiceStandIn shared() throws IOException {
        if (shared == null) {
            shared = new CloudServiceStandIn();
            shared.start();
        }
        System.setProperty(BASE_URL_PROPERTY, shared.baseUrl());
        return shared;
    }

    public void start() throws IOException {
        server.setDispatcher(this);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        received.add(request.getMethod() + " " + url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
        receivedHeaders.add(request.getHeaders());
        try {
            switch (path) {
                case "/ws/v1/asr": return ws(new AsrSocket());
                case "/ws/v1/tts": return ws(new TtsSocket());
                case "/ws/v1/interpret": return ws(new InterpretSocket());
                case "/ws/voice/translate": return ws(new VoiceTranslateSocket());
                case "/v1/translate": return translate(request);
                case "/v1/asr/once": return asrOnce(request);
                case "/v1/health": return json(obj("status", "ok"));
                case "/v1/tts/voices": return voices(url);
                case "/ws/chat/deepseek": return ws(new LlmSocket());
                case "/ws/chat/vendor_live": return ws(new MultimodalSocket());
                case "/v1/transcribe/audio": return transcribe(request);
                case "/v1/translate/document": return translateDocument(request);
                case "/v1/gen/image": return generateImage(request);
                default:
                    if (path.startsWith("/img/")) return image(path);
                    // The licence calls go to the same host; they are refused as licence.LicenceServer refuses them.
                    if (path.startsWith(licence.LicenceServer.LICENSE_PATH)) return new MockResponse().setHeader("Content-Type", "application/json").setBody(licence.LicenceServer.REFUSAL);
                    if (path.startsWith("/api/v1/memory/")) return memory(request, url, path.substring("/api/v1/memory/".length()));
                    return new MockResponse().setResponseCode(404).setBody("no such service: " + path);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** A JSON object from key, value pairs, without org.json's checked exception. */
    static JSONObject obj(Object... kv) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    private static MockResponse ws(WebSocketListener listener) {
        return new MockResponse().withWebSocketUpgrade(listener);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** The translation tags the text with the target language: "[de] hello". */
    private static String translated(String text, String target) {
        return "[" + target + "] " + text;
    }

    private MockResponse translate(RecordedRequest request) throws Exception {
        JSONObject in = new JSONObject(request.getBody().readUtf8());
        String target = in.getString("target");
        return json(new JSONObject()
                .put("translated_text", translated(in.getString("text"), target))
                .put("source_lang", in.optString("source", "auto"))
                .put("target_lang", target));
    }

    /** The multipart "audio" part is a run of u16-LE-length-prefixed Opus packets. */
    private MockResponse asrOnce(RecordedRequest request) throws Exception {
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        String language = formField(body, "language");
        int marker = body.indexOf("filename=\"audio.opusbin\"");
        if (marker < 0) return new MockResponse().setResponseCode(400).setBody("missing audio part");
        int start = body.indexOf("\r\n\r\n", marker) + 4;
        int end = body.indexOf("\r\n--", start);
        byte[] file = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        Heard heard = new Heard();
        while (in.remaining() >= 2) {
            int len = in.getShort() & 0xffff;
            byte[] packet = new byte[len];
            in.get(packet);
            heard.add(packet);
        }
        return json(obj("result", obj("text", heard.describe(language))));
    }

    private static String formField(String multipart, String name) {
        int at = multipart.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = multipart.indexOf("\r\n\r\n", at) + 4;
        return multipart.substring(start, multipart.indexOf("\r\n", start));
    }

    private MockResponse voices(HttpUrl url) throws Exception {
        String language = url.queryParameter("language");
        String gender = url.queryParameter("gender");
        JSONArray items = new JSONArray();
        for (String g : new String[] {"female", "male"}) {
            if (gender != null && !gender.equals(g)) continue;
            items.put(obj("voice_id", language + "-" + g, "name", language + " " + g, "language", language, "gender", g, "model", url.queryParameter("model")));
        }
        return json(obj("total", items.length(), "items", items));
    }

    /** Decodes received Opus packets and reports how much audio arrived, and how loud it was. */
    static final class Heard {
        private final OpusDecoder decoder;
        int packets;
        long samples;
        long energy;

        Heard() {
            try { decoder = new OpusDecoder(16000, 1); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        void add(byte[] packet) {
            short[] pcm = new short[1920];
            try {
                int n = decoder.decode(packet, 0, packet.length, pcm, 0, 1920, false);
                packets++;
                samples += n;
                for (int i = 0; i < n; i++) energy += Math.abs(pcm[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String describe(String language) {
            return "heard " + packets + " frames " + (samples / 16) + " ms" + (energy == 0 ? " silence" : " sound")
                    + (language == null ? "" : " lang=" + language);
        }
    }

    /** Uplink frame: u8 type=0 | i32 seq | i64 ms | Opus. Returns the Opus packet or null. */
    static byte[] uplinkOpus(ByteString frame, int header) {
        if (frame.size() <= header) return null;
        return frame.substring(header).toByteArray();
    }

    /** Downlink audio frame: u8 type=1 | i32 seq | i64 ms | payload. */
    static ByteString downlink(int seq, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(13 + payload.length);
        b.put((byte) 1).putInt(seq).putLong(System.currentTimeMillis()).put(payload);
        return ByteString.of(b.array());
    }

    /** One 20 ms Opus frame at 16 kHz per character of the text: a tone, so decoded audio is not silent. */
    static List<byte[]> speak(String text) {
        List<byte[]> frames = new ArrayList<>();
        try {
            OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            for (int f = 0; f < text.length(); f++) {
                short[] pcm = new short[320];
                for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
                byte[] out = new byte[1275];
                int n = encoder.encode(pcm, 0, 320, out, 0, out.length);
                byte[] packet = new byte[n];
                System.arraycopy(out, 0, packet, 0, n);
                frames.add(packet);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return frames;
    }

    private abstract class Socket extends WebSocketListener {
        JSONObject start;

        @Override
        public void onMessage(WebSocket ws, String text) {
            received.add(text);
            try {
                JSONObject msg = new JSONObject(text);
                if ("start".equals(msg.optString("type"))) {
                    start = msg;
                }
                onJson(ws, msg);
            } catch (Exception e) {
                ws.send(obj("type", "error", "message", "bad message", "detail", String.valueOf(e)).toString());
            }
        }

        void onJson(WebSocket ws, JSONObject msg) throws Exception {}

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            try {
                onBinary(ws, bytes);
            } catch (Exception e) {
                ws.send(obj("type", "error", "message", "bad frame", "detail", String.valueOf(e)).toString());
            }
        }

        void onBinary(WebSocket ws, ByteString bytes) throws Exception {}

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            received.add("close " + code + " " + reason);
            try {
                onFinish(ws, code, reason);
            } catch (Exception ignored) {
                // the close is answered below either way
            }
            ws.close(code, reason);
        }

        void onFinish(WebSocket ws, int code, String reason) throws Exception {}

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {}
    }

    /** ASR: a partial after every frame, a final when the client closes with "finish". */
    private class AsrSocket extends Socket {
        Heard heard = new Heard();

        @Override
        void onBinary(WebSocket ws, ByteString bytes) throws Exception {
            byte[] packet = uplinkOpus(bytes, 13);
            if (packet == null || bytes.getByte(0) != 0) return;
            heard.add(packet);
            ws.send(obj("type", "asr_partial", "text", heard.describe(null)).toString());
        }

        @Override
        void onFinish(WebSocket ws, int code, String reason) throws Exception {
            ws.send(obj("type", "asr_final", "text", heardText()).toString());
        }

        /** What was heard, in the first language the start message names. */
        String heardText() throws Exception {
            String language = start == null ? null : start.getJSONObject("asr").getJSONArray("languages").optString(0, null);
            return heard.describe(language);
        }
    }

    /** TTS: the text (of the start message, or of a later text message after a prewarm) comes back as one Opus frame per character. */
    private final class TtsSocket extends Socket {
        @Override
        void onJson(WebSocket ws, JSONObject msg) throws Exception {
            String text = msg.optString("text", null);
            JSONObject settings = start == null ? null : start.optJSONObject("tts");
            String codec = settings == null ? "opus" : settings.optString("format", "opus");
            if (text == null || text.isEmpty()) {
                // A prewarm is told its format at once and waits for its text.
                ws.send(obj("type", "tts_start", "format", obj("codec", codec, "sample_rate", 16000, "channels", 1)).toString());
                return;
            }
            ws.send(obj("type", "tts_start", "format",
                    obj("codec", codec, "sample_rate", 16000, "channels", 1)).toString());
            int seq = 0;
            for (byte[] packet : speak(text)) {
                ws.send(downlink(seq++, "opus".equals(codec) ? packet : new byte[640]));
            }
            ws.send(obj("type", "tts_end").toString());
        }
    }

    /** Interpretation: every 25 received frames make one utterance: ASR final, translation, TTS. */
    private final class InterpretSocket extends Socket {
        final AtomicLong frames = new AtomicLong();
        Heard heard = new Heard();

        @Override
        void onBinary(WebSocket ws, ByteString bytes) throws Exception {
            byte[] packet = uplinkOpus(bytes, 13);
            if (packet == null || bytes.getByte(0) != 0) return;
            heard.add(packet);
            if (frames.incrementAndGet() % 25 == 0) {
                JSONObject translate = start.getJSONObject("translate");
                String source = start.getJSONObject("asr").getJSONArray("languages").optString(0, "auto");
                String target = translate.getJSONArray("languages").optString(0, "en");
                String text = heard.describe(null);
                heard = new Heard();
                ws.send(obj("type", "asr_final", "text", text, "lang", source).toString());
                ws.send(obj("type", "translation", "translated_text", translated(text, target), "partial", false, "source_lang", source, "target_lang", target).toString());
                ws.send(obj("type", "tts_start", "format",
                        obj("codec", "opus", "sample_rate", 16000, "channels", 1)).toString());
                int seq = 0;
                for (byte[] p : speak(target)) ws.send(downlink(seq++, p));
                ws.send(obj("type", "tts_end").toString());
            }
        }
    }

    /**
     * Voice translate: frames carry a record id; record_stop ends a segment with ASR final,
     * translation and PCM TTS of the translation's length.
     */
    private final class VoiceTranslateSocket extends Socket {
        final Map<String, Heard> records = new ConcurrentHashMap<>();
        int segment;

        @Override
        void onBinary(WebSocket ws, ByteString bytes) {
            int flags = bytes.getByte(0) & 0xff;
            int seq = bytes.substring(1, 5).asByteBuffer().getInt();
            int header = 13;
            String recordId = "";
            if ((flags & 0x80) != 0) {
                int len = bytes.getByte(14) & 0xff;
                recordId = bytes.substring(15, 15 + len).utf8();
                header = 15 + len;
            }
            byte[] packet = uplinkOpus(bytes, header);
            if (packet == null) return;
            Heard heard = records.computeIfAbsent(recordId, k -> new Heard());
            heard.add(packet);
            ws.send(obj("type", "audio_ack", "seq", seq, "record_id", recordId, "server_received_ms", System.currentTimeMillis(), "received_frames", heard.packets).toString());
        }

        @Override
        void onJson(WebSocket ws, JSONObject msg) throws Exception {
            if (!"record_stop".equals(msg.optString("type"))) return;
            String recordId = msg.optString("record_id", "");
            Heard heard = records.remove(recordId);
            JSONObject translate = start.getJSONObject("translate");
            String source = translate.optString("source", "auto");
            String target = translate.optString("target", translate.getJSONArray("languages").optString(0, "en"));
            String text = heard == null ? "heard 0 frames" : heard.describe(null);
            int seg = ++segment;
            ws.send(obj("type", "asr_final", "text", text, "segment_id", String.valueOf(seg), "record_id", recordId, "lang", source).toString());
            String translation = translated(text, target);
            ws.send(obj("type", "translation", "translated_text", translation, "partial", false, "segment_id", String.valueOf(seg), "record_id", recordId, "source_lang", source, "target_lang", target, "source_text", text).toString());
            ws.send(obj("type", "tts_start", "segment_id", String.valueOf(seg), "record_id", recordId, "format", obj("codec", "pcm16", "sample_rate", 16000, "channels", 1)).toString());
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            for (int i = 0; i < translation.length(); i++) pcm.write(new byte[640], 0, 640);
            ws.send(downlink(seg, pcm.toByteArray()));
            ws.send(obj("type", "tts_end", "segment_id", String.valueOf(seg)).toString());
        }
    }

    /** A multipart file part's bytes. */
    private static byte[] filePart(String multipart, String name) {
        int at = multipart.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = multipart.indexOf("\r\n\r\n", at) + 4;
        return multipart.substring(start, multipart.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The transcript reports the upload; a target language adds its tagged translation. */
    private MockResponse transcribe(RecordedRequest request) throws Exception {
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        byte[] audio = filePart(body, "audio");
        String language = formField(body, "language");
        String target = formField(body, "target_language");
        String text = "transcribed " + (audio == null ? 0 : audio.length) + " bytes of " + formField(body, "audio_format");
        JSONObject result = obj("text", text, "detected_language", language,
                "segments", new JSONArray().put(obj("text", text)));
        if (target != null) {
            result.put("translated_text", translated(text, target));
            result.put("target_language", target);
        }
        return json(obj("result", result));
    }

    /** The translated document is the uploaded one with its text tagged by the target language. */
    private MockResponse translateDocument(RecordedRequest request) throws Exception {
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        byte[] document = filePart(body, "document");
        String target = formField(body, "target_language");
        String name = formField(body, "category");
        byte[] out = translated(new String(document, StandardCharsets.UTF_8), target).getBytes(StandardCharsets.UTF_8);
        return new MockResponse().setHeader("Content-Type", "text/plain")
                .setHeader("Content-Disposition", "attachment; filename=\"" + (name == null ? "translated.txt" : name) + "\"")
                .setHeader("X-Provider", "stand-in").setHeader("X-Source-Language", String.valueOf(formField(body, "source_language")))
                .setHeader("X-Target-Language", target).setHeader("X-Billed-Pages", "1").setHeader("X-Billed-Unit", "page")
                .setHeader("X-Request-Id", "doc-" + received.size()).setHeader("X-Jti", "jti-" + received.size())
                .setBody(new Buffer().write(out));
    }

    private final Map<String, String> images = new ConcurrentHashMap<>();

    /** Each prompt gets an image whose size follows the request (default 64x64), served under /img/. */
    private MockResponse generateImage(RecordedRequest request) throws Exception {
        JSONObject in = new JSONObject(request.getBody().readUtf8());
        JSONObject chat = in.getJSONObject("parameter").getJSONObject("chat");
        String prompt = in.getJSONObject("payload").getJSONObject("message").getJSONArray("text").getJSONObject(0).getString("content");
        String id = String.valueOf(images.size() + 1);
        images.put(id, chat.optInt("width", 64) + "x" + chat.optInt("height", 64) + ":" + prompt);
        return json(obj("code", 0, "message", "ok", "image_url", "/img/" + id + ".png"));
    }

    private MockResponse image(String path) throws IOException {
        String spec = images.get(path.substring(5).replace(".png", ""));
        if (spec == null) return new MockResponse().setResponseCode(404);
        String[] size = spec.substring(0, spec.indexOf(':')).split("x");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        int color = spec.hashCode() & 0xffffff;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    /** LLM chat: the reply repeats the prompt, streamed word by word, then a final chunk. */
    private final class LlmSocket extends Socket {
        @Override
        void onJson(WebSocket ws, JSONObject msg) throws Exception {
            if (!"chat".equals(msg.optString("type"))) return;
            String prompt = msg.getJSONObject("request").getJSONObject("payload").getJSONObject("message")
                    .getJSONArray("text").getJSONObject(0).getString("content");
            ws.send(obj("type", "request_started").toString());
            String[] words = ("You said: " + prompt).split(" ");
            for (int i = 0; i < words.length; i++) {
                String piece = (i == 0 ? "" : " ") + words[i];
                ws.send(obj("header", obj("code", 0, "sid", "sid-1", "message", "ok"), "payload", obj("choices",
                        obj("status", i == words.length - 1 ? 2 : 1, "text", new JSONArray().put(obj("content", piece, "reasoning_content", ""))))).toString());
            }
            ws.send(obj("type", "request_finished").toString());
        }
    }

    /**
     * Multimodal chat: a session id on start; each text, and each recording (record_start, audio
     * frames heard as the ASR socket hears them, record_stop), gets a bot reply and its speech, and
     * a turn that asks for an alarm gets a create_alarm function call.
     */
    private final class MultimodalSocket extends AsrSocket {
        @Override
        void onJson(WebSocket ws, JSONObject msg) throws Exception {
            switch (msg.optString("type")) {
                case "start":
                    ws.send(obj("type", "session", "session_id", "mm-" + received.size(), "resumed", false, "history_rounds", 0).toString());
                    break;
                case "record_start":
                    heard = new Heard();
                    break;
                case "record_stop":
                    answer(ws, heardText());
                    break;
                case "text":
                    answer(ws, msg.getString("text"));
                    break;
                default:
                    break;
            }
        }

        /** Recordings are answered on their record_stop, not when the session closes. */
        @Override
        void onFinish(WebSocket ws, int code, String reason) {}

        void answer(WebSocket ws, String text) {
            ws.send(obj("type", "asr_final", "text", text, "segment_id", "1").toString());
            if (text.toLowerCase(java.util.Locale.ROOT).contains("alarm")) {
                ws.send(obj("type", "function_call", "name", "create_alarm", "segment_id", "1",
                        "arguments", obj("label", text, "trigger_at", "07:00").toString()).toString());
            }
            String reply = "You said: " + text;
            ws.send(obj("type", "bot_message", "text", reply, "role", "assistant", "segment_id", "1").toString());
            ws.send(obj("type", "tts_start", "format", obj("codec", "pcm16", "sample_rate", 16000, "channels", 1)).toString());
            ws.send(downlink(0, new byte[640 * reply.length()]));
            ws.send(obj("type", "tts_end").toString());
        }
    }

    /** Stored rows of the memory service, per collection (conversation, session-title, voice-clone). */
    private final Map<String, Map<Long, JSONObject>> collections = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    /**
     * Memory conversations, session titles and voice clones: save/create store the posted row under
     * a new id, update merges into the row it names, list/get/session return what is stored
     * (filtered by the query's fields), delete and clear-* remove rows.
     */
    private MockResponse memory(RecordedRequest request, HttpUrl url, String rest) throws Exception {
        String collection = rest.substring(0, rest.lastIndexOf('/'));
        String op = rest.substring(rest.lastIndexOf('/') + 1);
        Map<Long, JSONObject> rows = collections.computeIfAbsent(collection, k -> new ConcurrentHashMap<>());
        JSONObject body = null;
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.startsWith("application/json")) {
            body = new JSONObject(request.getBody().readUtf8());
        } else if (contentType != null && contentType.startsWith("multipart/")) {
            String form = request.getBody().readString(StandardCharsets.ISO_8859_1);
            body = new JSONObject();
            for (String field : new String[] {"user_id", "username", "model_name", "voice_name", "remark"}) {
                if (formField(form, field) != null) body.put(field, formField(form, field));
            }
            byte[] file = filePart(form, "file");
            body.put("file_bytes", file == null ? 0 : file.length);
        }
        switch (op) {
            case "save":
            case "create": {
                long id = nextId.incrementAndGet();
                body.put("id", id);
                rows.put(id, body);
                return json(obj("code", 0, "data", body));
            }
            case "update": {
                // A conversation turn is named by its id, a session title by its user and session.
                JSONObject in = body;
                JSONObject row = in.has("id") ? rows.get(in.getLong("id")) : rows.values().stream()
                        .filter(r -> r.optString("user_id").equals(in.optString("user_id")) && r.optString("session_id").equals(in.optString("session_id")))
                        .findFirst().orElse(null);
                if (row == null) return new MockResponse().setResponseCode(404).setBody("no row " + in);
                for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    row.put(key, body.get(key));
                }
                return json(obj("code", 0, "data", row));
            }
            case "get": {
                JSONObject row = rows.get(Long.parseLong(url.queryParameter("id")));
                return row == null ? new MockResponse().setResponseCode(404).setBody("no row") : json(obj("code", 0, "data", row));
            }
            case "delete":
                return json(obj("code", 0, "data", obj("deleted", rows.remove(Long.parseLong(url.queryParameter("id"))) != null)));
            case "clear-user":
            case "clear-session": {
                String field = op.equals("clear-user") ? "user_id" : "session_id";
                String value = url.queryParameter(field);
                int before = rows.size();
                rows.values().removeIf(row -> value.equals(row.optString(field)));
                return json(obj("code", 0, "data", obj("deleted", before - rows.size())));
            }
            default: { // list, session
                JSONArray items = new JSONArray();
                for (JSONObject row : rows.values()) {
                    boolean match = true;
                    for (String field : url.queryParameterNames()) {
                        if (field.equals("page") || field.equals("page_size") || !row.has(field)) continue;
                        match &= row.optString(field).equals(url.queryParameter(field));
                    }
                    if (match) items.put(row);
                }
                return json(obj("code", 0, "data", obj("items", items, "total", items.length())));
            }
        }
    }
}
