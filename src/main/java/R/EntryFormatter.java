/*
 * Turns one map entry whose key is a NameKey into an indented "name = value" line. A byte-array
 * value is printed element by element in brackets, and any other value goes through
 * String.valueOf. For example, key "rate" with value 5 gives "  rate = 5".
 */
package R;

import kotlin.collections.ArraysKt;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EntryFormatter extends Lambda implements Function1 {
    /**
     * A single shared instance with arity 1 (one argument per call).
     */
    public static final EntryFormatter INSTANCE = new EntryFormatter(1);

    public EntryFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(entry, "entry");
        Object value = entry.getValue();
        // Byte-array values go through joinToString, since String.valueOf would print only the array's
        // type and identity hash.
        String formatted = value instanceof byte[] ? ArraysKt.joinToString((byte[]) value, ", ", "[", "]", -1, "...", null) : String.valueOf(entry.getValue());
        // The cast requires every entry key to be a NameKey; any other key type throws
        // ClassCastException.
        return "  " + ((NameKey) entry.getKey()).name + " = " + formatted;
    }
}
