/*
 * Applies a delegate converter to each element of a multi-valued parameter, so one value becomes
 * several calls on the same RequestBuilder.
 */
package app.network;

import java.lang.reflect.Array;

public final class CollectionConverter extends ParameterConverter {
    public final int mode;
    public final ParameterConverter delegate;

    public CollectionConverter(ParameterConverter delegate, int mode) {
        super();
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public void apply(RequestBuilder builder, Object value) {
        // mode 0 takes Iterable values, any other mode takes arrays
        switch (this.mode) {
            case 0:
                if (value != null) {
                    for(Object item : (Iterable)value) {
                        this.delegate.apply(builder, item);
                    }
                }
                break;
            default:
                if (value != null) {
                    // Array.getLength and Array.get accept primitive arrays too, so an int[] {1,
                    // 2} reaches the delegate as two boxed Integers; a null value adds nothing.
                    int length = Array.getLength(value);

                    for(int i = 0; i < length; ++i) {
                        this.delegate.apply(builder, Array.get(value, i));
                    }
                }
        }
    }
}
