/*
 * Holds the fixed service addresses of a client. A read-only key-to-URL table and a read-only host
 * allow-list are each built once in a static block. endpointFor and voiceTranslateUrl look up the
 * table, and isAllowedHost checks a host name against the list. Streaming features resolve under
 * the wss base, and request/response features resolve under the https bases.
 */
package app.endpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ApiEndpoints {
  public static final String VERSION = "2026-07-23.1";

  public static final String LANG_HOST = "lang.vendor.example";
  public static final String BASE_URL = "https://lang.vendor.example";
  public static final String WSS_BASE_URL = "wss://lang.vendor.example";
  public static final String API_BASE_URL = "https://api.vendor.example";
  public static final String IMG_TRANS_BASE_URL = "https://imgtrans.vendor.example";
  public static final String AUTH_BASE_URL = "https://auth.vendor.example/";
  public static final String ALT_BASE_URL = "https://lang-intl.vendor.example";

  public static final String ACCESS_TOKEN_URL = "https://api.vendor.example/api/v1/license/access-token";
  public static final String PRODUCT_FIELDS_URL = "https://api.vendor.example/api/v1/license/category/product-customized-fields";
  public static final String DETECT_URL = "https://lang.vendor.example/v1/translate/detect";

  private static final Set<String> ALLOWED_HOSTS;
  static {
    // Each host is checked for null and then added. A repeated entry throws during class
    // initialization, so the class would fail to load. The loop bound 4 must be raised along with
    // this array.
    Object[] hosts = {
        "lang.vendor.example",
        "api.vendor.example",
        "imgtrans.vendor.example",
        "auth.vendor.example"};
    HashSet<String> set = new HashSet<>(4);
    for (int index = 0; index < 4; index++) {
      Object host = hosts[index];
      Objects.requireNonNull(host);
      if (!set.add((String) host)) {
        throw new IllegalArgumentException("duplicate element: " + host);
      }
    }
    ALLOWED_HOSTS = Collections.unmodifiableSet(set);
  }

  /**
   * Keys are snake_case feature names. memory_conversation maps to the bare API base with no path.
   */
  private static final Map<String, String> ENDPOINTS;
  static {
    var m = new HashMap<String, String>();
    m.put("voice_translate", WSS_BASE_URL + "/ws/voice/translate");
    m.put("interpret", WSS_BASE_URL + "/ws/v1/interpret");
    m.put("asr", WSS_BASE_URL + "/ws/v1/asr");
    m.put("asr_once", BASE_URL + "/v1/asr/once");
    m.put("transcribe_audio", BASE_URL + "/v1/transcribe/audio");
    m.put("translate", BASE_URL + "/v1/translate");
    m.put("translate_document", BASE_URL + "/v1/translate/document");
    m.put("tts", WSS_BASE_URL + "/ws/v1/tts");
    m.put("image", BASE_URL + "/v1/gen/image");
    m.put("llm", WSS_BASE_URL + "/ws/chat/deepseek");
    m.put("multimodal_chat", WSS_BASE_URL + "/ws/chat/vendor_live");
    m.put("memory_conversation", API_BASE_URL);

    // Wrapping makes the map returned by endpoints() reject puts and removes.
    ENDPOINTS = Collections.unmodifiableMap(m);
  }

  private ApiEndpoints() {}

  /**
   * An unknown or null key yields null, so callers must check the result before building a
   * connection.
   */
  public static String endpointFor(String key) {
    return key == null ? null : ENDPOINTS.get(key);
  }

  public static Map<String, String> endpoints() {
    return ENDPOINTS;
  }

  public static String voiceTranslateUrl() {
    return endpointFor("voice_translate");
  }

  /**
   * The input is trimmed and lower-cased with the root locale, so surrounding spaces or capitals
   * still match. Only bare host names are listed, so input carrying a scheme, path or port suffix
   * returns false.
   */
  public static boolean isAllowedHost(String host) {
    return host != null && ALLOWED_HOSTS.contains(host.trim().toLowerCase(Locale.ROOT));
  }
}
