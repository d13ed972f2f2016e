// Stand-in for media3-common's androidx.media3.common.util.Consumer (Google's repository only).
package androidx.media3.common.util;

public interface Consumer<T> {
    void accept(T t);
}
