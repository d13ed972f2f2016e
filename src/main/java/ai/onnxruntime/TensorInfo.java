package ai.onnxruntime;

/**
 * Holder of a one-argument helper that the shrinker moved here. The tree keeps only its call (a
 * String in, a value out, in http.FunctionAdapter kind 2, which nothing builds), not its body.
 */
public final class TensorInfo {
    private TensorInfo() {
    }

    public static Object a(String value) {
        throw new UnsupportedOperationException("helper body not in the tree: " + value);
    }
}
