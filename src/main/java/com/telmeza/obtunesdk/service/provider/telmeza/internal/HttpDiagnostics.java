/*
 * Collects static helpers, most of which build single-line diagnostic text made of space-separated
 * key=value fields describing resolved addresses, sockets, calls, endpoints, TLS peer chains,
 * proxy routes, HTTP status, exception chains and the calling code location. Every free-text field
 * passes through getTypeName, so a null or blank value prints as "-" instead of leaving an empty
 * field, and URLs go through toHttpScheme before OkHttp parsing so ws/wss addresses can be parsed
 * too. The same class also builds request specs from a path and a configuration block, emits
 * subtitle cues with their durations, and compares and hashes nested arrays, lists and maps
 * structurally. Smaller helpers register the asset-manager channels, suppress layout on a view
 * group, check WebView features, add ints with an overflow check and map small integer codes.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import android.os.Build;
import android.view.ViewGroup;

import com.drake.net.exception.URLParseException;

import androidx.media3.common.util.Consumer;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ConditionallySupportedFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import config.RequestDefaults;
import core.Singleton;
import function.RequestBlock;
import gallery.saver.PigeonApi;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import kotlin.NoWhenBranchMatchedException;
import kotlin.reflect.jvm.internal.calls.Caller;
import kotlin.reflect.jvm.internal.calls.CallerKt;
import request.RequestBodyKind;
import request.RequestSpec;
import app.bridge.AssetManagerHandler;
import app.bridge.WebViewBridge;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class HttpDiagnostics {
   /**
    * Process-wide flag shared by every call to deepEquals; once an older platform throws
    * NoSuchMethodError it stays false, so the reflective-style attempt is never repeated.
    */
   public static boolean suppressLayoutSupported = true;

   /**
    * Emits the cues active at event i, lasting until event i + 1; for event times 0, 2000 and 5000
    * with i = 1, it emits the cues at 2000 with duration 3000.
    */
   public static void emitSegment(Subtitle chunkTimeline, int i, Consumer<CuesWithTiming> chunkConsumer) {
      long j = chunkTimeline.getEventTime(i);
      List chunks = chunkTimeline.getCues(j);
      // Empty cue lists are skipped, so gaps between cues produce no output.
      if (!chunks.isEmpty()) {
         // The last event has no following event to end it, so non-empty cues there cannot be
         // given a duration and are rejected.
         if (i == chunkTimeline.getEventTimeCount() - 1) {
            throw new IllegalStateException();
         } else {
            long duration = chunkTimeline.getEventTime(i + 1) - chunkTimeline.getEventTime(i);
            // Events sharing the same time give a zero duration and are dropped rather than
            // emitted as empty-length cues.
            if (duration > 0L) {
               chunkConsumer.accept(new CuesWithTiming(chunks, j, duration));
            }

         }
      }
   }

   /**
    * Creates a RequestSpec filled with the shared defaults, resolves the path against
    * RequestDefaults.baseUrl when it is not an absolute URL, then lets the block adjust the spec
    * before returning it.
    */
   public static RequestSpec buildRequest(String path, RequestBlock block) {
      try {
         RequestSpec spec = new RequestSpec();
         spec.urlBuilder = new HttpUrl.Builder();
         spec.converter = RequestDefaults.converter;
         Request.Builder requestBuilder = spec.requestBuilder = new Request.Builder();
         spec.client = RequestDefaults.client;
         spec.multipartBuilder = new MultipartBody.Builder();
         spec.formBuilder = new FormBody.Builder();
         spec.bodyKind = RequestBodyKind.DEFAULT;
         spec.timeoutSeconds = 5;
         HttpUrl.Companion companion = HttpUrl.Companion;
         // HttpUrl parsing returns null for anything that is not a full http or https URL, which
         // is how relative paths are detected here.
         HttpUrl httpUrl = companion.parse(path);
         if (httpUrl == null) {
            try {
               // A relative path is appended directly, so the base URL and path must already carry
               // the separating slash between them.
               spec.urlBuilder = companion.get(RequestDefaults.baseUrl.concat(path)).newBuilder();
            } catch (Throwable throwable) {
               // The failed combined string is reported, not the original path, so the message
               // shows exactly what was parsed.
               throw new URLParseException(RequestDefaults.baseUrl.concat(path), throwable);
            }
         } else {
            spec.urlBuilder = httpUrl.newBuilder();
         }

         spec.timeoutSeconds = 5;
         requestBuilder.tag(null);
         // The block runs last, after the URL and defaults are set, so it can override any default
         // including the timeout.
         block.invoke(spec);
         return spec;
      } catch (Throwable throwable) {
         // Every failure, including URLParseException and checked exceptions from the block, is
         // rethrown as the same object without a wrapper.
         throw sneakyThrow(throwable);
      }
   }

   public abstract HttpDiagnostics request(String url, RequestBlock block);

   /**
    * Normalizes a free-text value for the diagnostic strings: null or blank gives "-", anything
    * else is returned trimmed, e.g. "  GET " becomes "GET".
    */
   public static String getTypeName(String value) {
      if (value == null) {
         return "-";
      }
      String trimmed = value.trim();
      if (trimmed.isEmpty()) {
         return "-";
      }
      return trimmed;
   }

   /**
    * Binds three Pigeon message channels for the asset manager on the messenger, all sharing one
    * codec; passing a null bridge clears all three handlers instead.
    */
   public static void setUpAssetManager(BinaryMessenger binaryMessenger, WebViewBridge webViewBridge) {
      PigeonApi pigeonRegistrar;
      MessageCodec codec;
      // The registrar's codec is preferred so messages are encoded as the bridge expects; without
      // a bridge or registrar a StandardMessageCodec is used.
      if (webViewBridge != null && (pigeonRegistrar = webViewBridge.pigeonRegistrar) != null) {
         codec = pigeonRegistrar.getCodec();
      } else {
         codec = new StandardMessageCodec();
      }

      BasicMessageChannel instanceChannel = new BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance", codec);
      if (webViewBridge != null) {
         // The second argument differs per channel (0, 1 and 2), so a single handler class serves
         // the instance, list and path-lookup channels.
         instanceChannel.setMessageHandler(new AssetManagerHandler(webViewBridge, 0));
      } else {
         instanceChannel.setMessageHandler(null);
      }

      BasicMessageChannel listChannel = new BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list", codec);
      if (webViewBridge != null) {
         listChannel.setMessageHandler(new AssetManagerHandler(webViewBridge, 1));
      } else {
         listChannel.setMessageHandler(null);
      }

      BasicMessageChannel pathChannel = new BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName", codec);
      if (webViewBridge != null) {
         pathChannel.setMessageHandler(new AssetManagerHandler(webViewBridge, 2));
         return;
      }
      pathChannel.setMessageHandler(null);
   }

   /**
    * On API 29 and later suppressLayout is called directly; on older versions it is attempted once
    * and, if the method is missing, the shared flag turns off further attempts.
    */
   public static void deepEquals(ViewGroup viewGroup, boolean value) {
      if (Build.VERSION.SDK_INT >= 29) {
         viewGroup.suppressLayout(value);
      } else if (suppressLayoutSupported) {
         try {
            viewGroup.suppressLayout(value);
         } catch (NoSuchMethodError error) {
            suppressLayoutSupported = false;
         }
      }

   }

   /**
    * Emits every cue segment from the output start time onward, and with outputAllCues also the
    * earlier segments after them. Example with events 0, 1000, 3000 and start 2000 with active
    * cues: start index is 2, cues at 2000 are emitted for 1000, then index 2 runs; with
    * outputAllCues index 0 is emitted, then the cues at 2000 again from 1000 with duration 1000.
    */
   public static void emitSegmentsInRange(Subtitle self, SubtitleParser.OutputOptions position, Consumer<CuesWithTiming> consumer) {
      long timeUs = position.startTimeUs;
      int start;
      // -9223372036854775807L marks an unset time
      if (timeUs == -9223372036854775807L) {
         start = 0;
      } else {
         // getNextEventTimeIndex gives the first event strictly after the time, or -1 when none
         // follows, in which case start moves past the end so the main loop emits nothing.
         start = self.getNextEventTimeIndex(timeUs);
         if (start == -1) {
            start = self.getEventTimeCount();
         }

         // Stepping back when the previous event lies exactly at the start time makes start the
         // first event at or after that time.
         if (start > 0 && self.getEventTime(start - 1) == timeUs) {
            --start;
         }
      }

      boolean emittedPartial = false;
      // A start time falling inside a segment with active cues produces a partial segment from
      // that time up to the next event, so cues already showing are not lost.
      if (timeUs != -9223372036854775807L && start < self.getEventTimeCount()) {
         List initialEmissionChunks = self.getCues(timeUs);
         long chunkStartUs = self.getEventTime(start);
         if (!initialEmissionChunks.isEmpty()) {
            long positionUs = position.startTimeUs;
            if (positionUs < chunkStartUs) {
               consumer.accept(new CuesWithTiming(initialEmissionChunks, positionUs, chunkStartUs - positionUs));
               emittedPartial = true;
            }
         }
      }

      for (int index = start; index < self.getEventTimeCount(); ++index) {
         emitSegment(self, index, consumer);
      }

      if (position.outputAllCues) {
         // The segment holding the start time was only partly emitted, so start is moved back to
         // leave it out of the wrap-around loop.
         if (emittedPartial) {
            --start;
         }

         for (int index = 0; index < start; ++index) {
            emitSegment(self, index, consumer);
         }

         if (emittedPartial) {
            // Emits the head of the split segment, from its event time up to the start time, so
            // the whole timeline is covered once.
            consumer.accept(new CuesWithTiming(self.getCues(timeUs), self.getEventTime(start), timeUs - self.getEventTime(start)));
         }
      }

   }

   public static String toHttpScheme(String url) {
      String lower = url.toLowerCase(Locale.ROOT);
      if (lower.startsWith("wss://")) {
         return "https://" + url.substring(6);
      }
      return lower.startsWith("ws://") ? "http://" + url.substring(5) : url;
   }

   /**
    * Lists each non-null address as host-address/family joined by commas; null entries are skipped
    * and not counted, and a null or all-null list gives "resolved_count=0 addresses=-".
    */
   public static String describeAddresses(List list) {
      StringBuilder builder = new StringBuilder();
      int count = 0;
      if (list != null) {
         for (InetAddress address : (List<InetAddress>) list) {
            if (address == null) {
               continue;
            }
            if (count > 0) {
               builder.append(",");
            }
            builder.append(address.getHostAddress());
            builder.append("/");
            builder.append(addressFamily(address));
            count++;
         }
      }
      return new StringBuilder("resolved_count=").append(count).append(" addresses=").append(count == 0 ? "-" : builder.toString()).toString();
   }

   /**
    * Reports the host and encoded path of the call's request; a null call or any exception while
    * reading the request gives the all-dash form.
    */
   public static String describeCall(Call call) {
      try {
         if (call != null && call.request() != null) {
            HttpUrl url = call.request().url();
            return "host=" + url.host() + " path=" + getTypeName(url.encodedPath());
         }
      } catch (Throwable ignored) {
      }
      return "host=- path=-";
   }

   /**
    * Distinguishes three cases: no socket address, an address never resolved to an IP (only the
    * port is known), and a resolved address with its family.
    */
   public static String describeSocketAddress(InetSocketAddress socketAddress) {
      if (socketAddress == null) {
         return "address=- family=- port=-";
      }
      InetAddress address = socketAddress.getAddress();
      if (address == null) {
         return "address=unresolved family=- port=" + socketAddress.getPort();
      }
      return "address=" + getTypeName(address.getHostAddress()) + " family=" + addressFamily(address) + " port=" + socketAddress.getPort();
   }

   /**
    * Classifies by the runtime subclass; any other InetAddress subtype gives "unknown".
    */
   public static String addressFamily(InetAddress address) {
      if (address instanceof Inet4Address) {
         return "ipv4";
      }
      if (address instanceof Inet6Address) {
         return "ipv6";
      }
      return "unknown";
   }

   // Returns the first stack frame outside this package and the thread/VM internals.
   public static String callerLocation() {
      // On Android the first frames belong to dalvik.system.VMStack and Thread, which is why those
      // class names are skipped along with this class and package.
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      if (stackTrace == null) {
         return "-";
      }
      for (StackTraceElement element : stackTrace) {
         if (element != null) {
            String className = element.getClassName();
            if (className != null && !className.equals(Thread.class.getName())
                  && !className.equals("dalvik.system.VMStack") && !className.equals(HttpDiagnostics.class.getName())
                  && !className.startsWith("com.telmeza.obtunesdk.service.provider.telmeza.internal.")) {
               // Keeps only the part after the last '.' (character code 46), giving e.g.
               // "Worker#run:42"; nested classes keep their Outer$Inner form.
               return getTypeName(new StringBuilder(className.substring(className.lastIndexOf(46) + 1)).append("#")
                     .append(element.getMethodName()).append(":").append(element.getLineNumber()).toString());
            }
         }
      }
      return "-";
   }

   /**
    * Throws IllegalArgumentException when the number of supplied arguments differs from the
    * caller's arity, before any invocation happens.
    */
   public static void checkArgumentCount(Caller<?> signature, Object[] args) {
      if (CallerKt.getArity(signature) != args.length) {
         throw new IllegalArgumentException(new StringBuilder("Callable expects ").append(CallerKt.getArity(signature))
               .append(" arguments, but ").append(args.length).append(" were provided.").toString());
      }
   }

   /**
    * Adds in 64-bit arithmetic and checks that narrowing back to int keeps the value; for
    * Integer.MAX_VALUE + 1 the sum 2147483648 narrows to -2147483648, so the sums differ and
    * ArithmeticException is thrown.
    */
   public static int checkedAdd(int first, int second) {
      long sum = (long) first + second;
      int result = (int) sum;
      if (sum != result) {
         throw new ArithmeticException("overflow: checkedAdd(" + first + ", " + second + ")");
      }
      return result;
   }

   public abstract Object getValue();

   /**
    * Maps code 1 to 3, 2 to 1 and 3 to 2; any other code throws NoWhenBranchMatchedException.
    */
   public static final int mapOptionKind(int kind) {
      int ordinal = kind - 1;
      if (ordinal != 0) {
         if (ordinal != 1) {
            if (ordinal != 2) {
               throw new NoWhenBranchMatchedException();
            }
            return 2;
         }
         return 1;
      }
      return 3;
   }

   /**
    * Builds "label value: value"; a null value prints as "null".
    */
   public static String describeValue(Object value, String label) {
      return label + " value: " + value;
   }

   public abstract String decodeUtf8(int offset, int length, byte[] bytes) throws androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

   /**
    * Compares values structurally: identical references or two nulls are equal, arrays, lists and
    * maps are compared element by element recursively, and doubles and floats treat NaN as equal
    * to NaN. Values of different kinds, such as a byte[] and an int[] or a List and an Object[],
    * fall through to equals and compare unequal unless equals says otherwise.
    */
   public static boolean valuesEqual(Object first, Object second) {
      if (first != second) {
         if (first != null && second != null) {
            if (first instanceof byte[] && second instanceof byte[]) {
               return Arrays.equals((byte[]) first, (byte[]) second);
            }
            if (first instanceof int[] && second instanceof int[]) {
               return Arrays.equals((int[]) first, (int[]) second);
            }
            if (first instanceof long[] && second instanceof long[]) {
               return Arrays.equals((long[]) first, (long[]) second);
            }
            if (first instanceof double[] && second instanceof double[]) {
               double[] firstValues = (double[]) first;
               double[] secondValues = (double[]) second;
               // Arrays of different lengths skip this block and reach the final return false.
               if (firstValues.length == secondValues.length) {
                  for (int index = 0; index < firstValues.length; index++) {
                     if (!doublesEqual(firstValues[index], secondValues[index])) {
                        return false;
                     }
                  }
                  return true;
               }
            } else if (first instanceof float[] && second instanceof float[]) {
               float[] firstValues = (float[]) first;
               float[] secondValues = (float[]) second;
               if (firstValues.length == secondValues.length) {
                  for (int index = 0; index < firstValues.length; index++) {
                     if (!floatsEqual(firstValues[index], secondValues[index])) {
                        return false;
                     }
                  }
                  return true;
               }
            } else if (first instanceof Object[] && second instanceof Object[]) {
               Object[] firstValues = (Object[]) first;
               Object[] secondValues = (Object[]) second;
               if (firstValues.length == secondValues.length) {
                  for (int index = 0; index < firstValues.length; index++) {
                     if (!valuesEqual(firstValues[index], secondValues[index])) {
                        return false;
                     }
                  }
                  return true;
               }
            } else if (first instanceof List && second instanceof List) {
               List firstList = (List) first;
               List secondList = (List) second;
               if (firstList.size() == secondList.size()) {
                  Iterator firstIterator = firstList.iterator();
                  Iterator secondIterator = secondList.iterator();
                  // Sizes are already equal, so both iterators run out together and reaching the
                  // end means every pair matched; a mismatch leaves the loop and falls through to
                  // return false.
                  do {
                     if (!firstIterator.hasNext() || !secondIterator.hasNext()) {
                        return true;
                     }
                  } while (valuesEqual(firstIterator.next(), secondIterator.next()));
               }
            } else {
               if (!(first instanceof Map) || !(second instanceof Map)) {
                  if (first instanceof Double && second instanceof Double) {
                     return doublesEqual(((Number) first).doubleValue(), ((Number) second).doubleValue());
                  }
                  if (first instanceof Float && second instanceof Float) {
                     return floatsEqual(((Number) first).floatValue(), ((Number) second).floatValue());
                  }
                  return first.equals(second);
               }
               Map firstMap = (Map) first;
               Map secondMap = (Map) second;
               if (firstMap.size() == secondMap.size()) {
                  // Each key is looked up by a linear scan of the other map using valuesEqual, so
                  // array keys match by content; this costs size squared comparisons.
                  for (Map.Entry entry : (Set<Map.Entry>) firstMap.entrySet()) {
                     Object key = entry.getKey();
                     Iterator iterator = secondMap.entrySet().iterator();
                     Map.Entry otherEntry;
                     do {
                        if (!iterator.hasNext()) {
                           return false;
                        }
                        otherEntry = (Map.Entry) iterator.next();
                     } while (!valuesEqual(key, otherEntry.getKey()));
                     if (valuesEqual(entry.getValue(), otherEntry.getValue())) {
                        continue;
                     }
                     return false;
                  }
                  return true;
               }
            }
         }
         return false;
      }
      return true;
   }

   /**
    * Hash code consistent with valuesEqual: arrays and lists combine element hashes as 31 * hash +
    * element starting from 1, -0.0 is folded into 0.0 so equal zeros hash alike, and
    * doubleToLongBits gives every NaN the same bits.
    */
   public static int valueHashCode(Object value) {
      int index = 0;
      if (value == null) {
         return 0;
      }
      if (value instanceof byte[]) {
         return Arrays.hashCode((byte[]) value);
      }
      if (value instanceof int[]) {
         return Arrays.hashCode((int[]) value);
      }
      if (value instanceof long[]) {
         return Arrays.hashCode((long[]) value);
      }
      boolean isDoubleArray = value instanceof double[];
      double zeroDouble = 0.0;
      int hash = 1;
      if (isDoubleArray) {
         double[] values = (double[]) value;
         int length = values.length;
         for (; index < length; index++) {
            double element = values[index];
            int scaled = hash * 31;
            // folds -0.0 into 0.0
            if (element == 0.0) {
               element = 0.0;
            }
            long bits = Double.doubleToLongBits(element);
            hash = scaled + (int) (bits ^ bits >>> 32);
         }
         return hash;
      }
      boolean isFloatArray = value instanceof float[];
      float zeroFloat = 0.0F;
      if (isFloatArray) {
         float[] values = (float[]) value;
         int length = values.length;
         for (; index < length; index++) {
            float element = values[index];
            int scaled = hash * 31;
            // folds -0.0f into 0.0f
            if (element == 0.0F) {
               element = 0.0F;
            }
            hash = scaled + Float.floatToIntBits(element);
         }
         return hash;
      }
      if (value instanceof Object[]) {
         Object[] values = (Object[]) value;
         int length = values.length;
         for (; index < length; index++) {
            hash = hash * 31 + valueHashCode(values[index]);
         }
         return hash;
      }
      if (value instanceof List) {
         Iterator iterator = ((List) value).iterator();
         while (iterator.hasNext()) {
            hash = hash * 31 + valueHashCode(iterator.next());
         }
         return hash;
      }
      if (value instanceof Map) {
         // Map hashes sum one term per entry, so the result does not depend on iteration order,
         // matching the order-free map comparison in valuesEqual; the counter index is reused as
         // the running sum.
         for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
            int keyHash = valueHashCode(entry.getKey()) * 31;
            index += valueHashCode(entry.getValue()) ^ keyHash;
         }
         return index;
      }
      if (value instanceof Double) {
         double doubleValue = ((Number) value).doubleValue();
         long bits = Double.doubleToLongBits(doubleValue != 0.0 ? doubleValue : zeroDouble);
         return (int) (bits ^ bits >>> 32);
      }
      if (value instanceof Float) {
         float floatValue = ((Number) value).floatValue();
         return Float.floatToIntBits(floatValue != 0.0F ? floatValue : zeroFloat);
      }
      return value.hashCode();
   }

   /**
    * Describes one certificate at the given chain position; a non-X.509 certificate only reports
    * its type, while an X.509 one reports subject, issuer, validity bounds in epoch milliseconds
    * and a shortened SHA-256 fingerprint.
    */
   public static String describeCertificate(int position, Certificate certificate) {
      if (!(certificate instanceof X509Certificate)) {
         return new StringBuilder().append(position).append(":type=")
               .append(getTypeName(certificate == null ? null : certificate.getType())).toString();
      }
      X509Certificate x509Certificate = (X509Certificate) certificate;
      StringBuilder builder = new StringBuilder().append(position).append(":subject=")
            .append(getTypeName(x509Certificate.getSubjectX500Principal().getName()).replace(' ', '_').replace(';', '_'))
            .append("/issuer=")
            .append(getTypeName(x509Certificate.getIssuerX500Principal().getName()).replace(' ', '_').replace(';', '_'))
            .append("/not_before=").append(x509Certificate.getNotBefore().getTime()).append("/not_after=")
            .append(x509Certificate.getNotAfter().getTime()).append("/sha256=");
      String fingerprint;
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(x509Certificate.getEncoded());
         StringBuilder hex = new StringBuilder();
         // only the first 8 bytes of the digest are printed
         int min = Math.min(digest.length, 8);
         for (int index = 0; index < min; index++) {
            // Masking with 0xff turns negative bytes into 0..255 before formatting, giving two hex
            // digits per byte and 16 characters for the 8 bytes.
            hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(digest[index] & 0xff)));
         }
         fingerprint = hex.toString();
      } catch (Throwable e) {
         // A failure in encoding or hashing leaves the other fields intact and reports only the
         // exception's simple name.
         fingerprint = "unavailable:".concat(e.getClass().getSimpleName());
      }
      return builder.append(fingerprint).toString();
   }

   /**
    * Describes a configured endpoint: the service name, then either "url=unavailable" for a
    * missing or blank URL, "url=unparsable", or its scheme, host, port, path, query parameter
    * names and a token fingerprint.
    */
   public static String describeEndpoint(String service, String rawUrl) {
      StringBuilder builder = new StringBuilder("service=");
      builder.append(getTypeName(service));
      if (rawUrl != null && !rawUrl.trim().isEmpty()) {
         String trimmed = rawUrl.trim();
         // Parsing uses the http form of the URL, but the scheme is later read from the original
         // text, so ws and wss still show as such.
         HttpUrl url = HttpUrl.parse(toHttpScheme(trimmed));
         if (url == null) {
            return builder.append(" url=unparsable").toString();
         }
         StringBuilder schemeBuilder = builder.append(" scheme=");
         int indexOf = trimmed.indexOf("://");
         StringBuilder detailsBuilder = schemeBuilder.append(indexOf <= 0 ? "-"
               : trimmed.substring(0, indexOf).toLowerCase(Locale.ROOT)).append(" host=").append(url.host())
               .append(" port=").append(url.port()).append(" path=").append(getTypeName(url.encodedPath()))
               .append(" query_keys=");
         // Only parameter names are reported, never their values; the token value alone goes to
         // TokenResolver.describeTokenFingerprint, receiving null when the URL has no token
         // parameter.
         Set<String> set = url.queryParameterNames();
         return detailsBuilder.append(set != null && !set.isEmpty() ? set.toString() : "[]").append(" ")
               .append(TokenResolver.describeTokenFingerprint(url.queryParameter("token"))).toString();
      }
      return builder.append(" url=unavailable").toString();
   }

   /**
    * Reports TLS version, cipher suite and up to five peer certificates separated by ';', with
    * ";..." when the chain is longer; a response without a handshake, such as plain HTTP, gives
    * the all-dash form.
    */
   public static String describeTls(Response response) {
      if (response != null) {
         Handshake handshake = response.handshake();
         if (handshake != null) {
            StringBuilder builder = new StringBuilder();
            try {
               List<Certificate> list = handshake.peerCertificates();
               int min = Math.min(list == null ? 0 : list.size(), 5);
               for (int index = 0; index < min; index++) {
                  if (index > 0) {
                     builder.append(";");
                  }
                  builder.append(describeCertificate(index, list.get(index)));
               }
               if (list != null && list.size() > min) {
                  builder.append(";...");
               }
            } catch (Throwable e) {
               builder.append("unavailable:");
               builder.append(e.getClass().getSimpleName());
            }
            return new StringBuilder("tls=").append(getTypeName(handshake.tlsVersion().javaName())).append(" cipher=")
                  .append(getTypeName(handshake.cipherSuite().javaName())).append(" peer_chain=")
                  .append(builder.length() == 0 ? "empty" : builder.toString()).toString();
         }
      }
      return "tls=- cipher=- peer_chain=-";
   }

   /**
    * NO_PROXY and any DIRECT proxy print as "DIRECT"; others print as TYPE(details), with host,
    * port and resolved IP for socket addresses, or "unresolved" when no IP is known.
    */
   public static String describeProxy(Proxy proxy) {
      if (proxy != null && proxy != Proxy.NO_PROXY && proxy.type() != Proxy.Type.DIRECT) {
         StringBuilder builder = new StringBuilder().append(proxy.type().name()).append("(");
         SocketAddress address = proxy.address();
         String details;
         if (!(address instanceof InetSocketAddress)) {
            details = address == null ? "address=-" : "address_type=".concat(address.getClass().getSimpleName());
         } else {
            InetSocketAddress socketAddress = (InetSocketAddress) address;
            InetAddress inetAddress = socketAddress.getAddress();
            details = new StringBuilder("host=").append(getTypeName(socketAddress.getHostString())).append(":")
                  .append(socketAddress.getPort()).append("/ip=")
                  .append(inetAddress == null ? "unresolved" : getTypeName(inetAddress.getHostAddress())).toString();
         }
         return builder.append(details).append(")").toString();
      }
      return "DIRECT";
   }

   /**
    * Reports how the client would route the URL: an explicit proxy wins, then the proxy selector's
    * choices, up to four shown with ",..." when more exist.
    */
   public static String describeProxyRoutes(OkHttpClient client, String url) {
      if (client == null) {
         return "proxy_source=- proxy_routes=-";
      }
      Proxy proxy = client.proxy();
      if (proxy != null) {
         return "proxy_source=explicit proxy_routes=" + describeProxy(proxy);
      }
      ProxySelector selector = client.proxySelector();
      if (selector == null) {
         return "proxy_source=selector_none proxy_routes=DIRECT";
      }
      URI uri = null;
      try {
         if (url != null && !url.trim().isEmpty()) {
            HttpUrl httpUrl = HttpUrl.parse(toHttpScheme(url.trim()));
            if (httpUrl != null) {
               // Query and fragment are removed before building the URI, so query values such as
               // tokens are not handed to the selector.
               uri = httpUrl.newBuilder().query(null).fragment(null).build().uri();
            }
         }
         if (uri == null) {
            return "proxy_source=selector proxy_routes=unavailable reason=invalid_url";
         }
         List<Proxy> list = selector.select(uri);
         if (list != null && !list.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            int min = Math.min(list.size(), 4);
            for (int index = 0; index < min; index++) {
               if (index > 0) {
                  builder.append(",");
               }
               builder.append(describeProxy(list.get(index)));
            }
            if (list.size() > min) {
               builder.append(",...");
            }
            return "proxy_source=selector proxy_routes=" + builder;
         }
         return "proxy_source=selector proxy_routes=empty";
      } catch (Throwable e) {
         return "proxy_source=selector proxy_routes=unavailable reason=".concat(e.getClass().getSimpleName());
      }
   }

   /**
    * Formats the response code and message; a null response gives dashes for both.
    */
   public static String describeHttpStatus(Response response) {
      if (response == null) {
         return "http_code=- http_message=-";
      }
      return "http_code=" + response.code() + " http_message=" + getTypeName(response.message());
   }

   /**
    * Joins class names and trimmed messages from outer to inner, e.g. "java.io.IOException: reset
    * <- java.net.SocketException", omitting blank messages.
    */
   public static String describeThrowableChain(Throwable throwable) {
      if (throwable == null) {
         return "unknown";
      }
      StringBuilder builder = new StringBuilder();
      Throwable cause;
      // at most five links of the cause chain
      for (int depth = 0; throwable != null && depth < 5; depth++, throwable = cause) {
         if (depth > 0) {
            builder.append(" <- ");
         }
         builder.append(throwable.getClass().getName());
         String message = throwable.getMessage();
         if (message != null && !message.trim().isEmpty()) {
            builder.append(": ");
            builder.append(message.trim());
         }
         cause = throwable.getCause();
         // A throwable that names itself as its cause would repeat, so the walk stops there.
         if (cause == throwable) {
            break;
         }
      }
      return builder.toString();
   }

   /**
    * Zeros of either sign compare equal and NaN equals NaN, unlike plain ==; other values use ==.
    */
   public static boolean doublesEqual(double first, double second) {
      return (first == 0.0 ? 0.0 : first) == (second != 0.0 ? second : 0.0) || Double.isNaN(first) && Double.isNaN(second);
   }

   public abstract int encodeUtf8(String text, byte[] bytes, int offset, int length);

   public static boolean floatsEqual(float first, float second) {
      return (first == 0.0F ? 0.0F : first) == (second != 0.0F ? second : 0.0F) || Float.isNaN(first) && Float.isNaN(second);
   }

   /**
    * Reads Singleton.lazyInstance and casts its value each call; nothing is cached in this class.
    */
   public static Singleton getSingleton() {
      return (Singleton) Singleton.lazyInstance.getValue();
   }

   // Maps a single type bit to its index.
   public static int indexOfType(int type) {
      // Works only for single bits 1 through 512, e.g. 64 gives 6; zero, combined bits such as 3,
      // or larger values throw IllegalArgumentException.
      if (type != 1) {
         if (type != 2) {
            if (type != 4) {
               if (type != 8) {
                  if (type != 16) {
                     if (type != 32) {
                        if (type != 64) {
                           if (type != 128) {
                              if (type != 256) {
                                 if (type != 512) {
                                    throw new IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=" + type);
                                 }
                                 return 9;
                              }
                              return 8;
                           }
                           return 7;
                        }
                        return 6;
                     }
                     return 5;
                  }
                  return 4;
               }
               return 3;
            }
            return 2;
         }
         return 1;
      }
      return 0;
   }

   /**
    * Gathers every internal feature whose public name matches, since several may share one name,
    * and reports true when any is supported by the framework or by the WebView; an unmatched name
    * throws RuntimeException.
    */
   public static boolean isFeatureSupported(String feature) {
      ApiFeature key = WebViewFeatureInternal.VISUAL_STATE_CALLBACK;
      Collection collection = ApiFeature.values();
      HashSet set = new HashSet<>();
      for (ConditionallySupportedFeature entry : (Collection<ConditionallySupportedFeature>) collection) {
         if (entry.getPublicFeatureName().equals(feature)) {
            set.add(entry);
         }
      }
      if (set.isEmpty()) {
         throw new RuntimeException("Unknown feature ".concat(feature));
      }
      for (ConditionallySupportedFeature entry : (HashSet<ConditionallySupportedFeature>) set) {
         ApiFeature flag = (ApiFeature) entry;
         if (!flag.isSupportedByFramework() && !flag.isSupportedByWebView()) {
            continue;
         }
         return true;
      }
      return false;
   }

   // Rethrows any throwable, checked ones included, without wrapping it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to the type variable is not checked at runtime, so the original throwable leaves
      // unchanged; the declared RuntimeException return only lets callers write throw
      // sneakyThrow(...).
      throw (T) thrown;
   }
}
