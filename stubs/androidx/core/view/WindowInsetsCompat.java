// Stand-in for androidx.core's androidx.core.view.WindowInsetsCompat (AAR, not on Maven Central;
// only its type is used).
package androidx.core.view;

public final class WindowInsetsCompat {
}
