package app.state;

/** Holds one value until it is handed on. */
public final class Wrapper {
    private final Object value;

    public Wrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
