/*
 * Function whose behavior is picked by an integer kind at construction. HttpResponse.copyHeaders
 * uses kinds 0 and 1 as the key and value mappers when it copies header entries. Other kinds read
 * fields from transcript alternatives, create session objects or trim strings.
 */
package http;

import ai.onnxruntime.TensorInfo;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.AudioSession;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.SegmentState;

import java.util.Map;
import java.util.function.Function;

import ai.obdanix.protocol.TranscriptAlternative;

public final class FunctionAdapter implements Function {
        public final int kind;

        public FunctionAdapter(int kind) {
            this.kind = kind;
        }

        @Override
        public Object apply(Object input) {
            // Each case casts the input to the type it expects, so an input of the wrong type
            // throws ClassCastException.
            switch (kind) {
                case 0:
                    return ((Map.Entry) input).getKey();
                case 1:
                    // Maps a header entry to its values as an immutable list; a null value list
                    // gives an empty list.
                    return HttpResponse.getHeaderValues((Map.Entry) input);
                case 2:
                    return TensorInfo.a((String) input);
                case 3:
                    // Kinds 3 and 4 ignore the input and return a new object on each call.
                    return new AudioSession();
                case 4:
                    return new SegmentState();
                case 5:
                    return ((TranscriptAlternative) input).getConfidence();
                case 6:
                    return ((TranscriptAlternative) input).getText();
                // Any kind outside 0 to 6, including negative ones, trims a String input.
                default:
                    return ((String) input).trim();
            }
        }
    }
