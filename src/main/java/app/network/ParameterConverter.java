package app.network;

import java.lang.reflect.Method;

/**
 * Puts one argument of a service method into the request being built.
 */
public abstract class ParameterConverter {
    public abstract void apply(RequestBuilder builder, Object value);

    public static RuntimeException parameterError(Method method, int index, String message) {
        return parameterError(method, null, index, message);
    }

    /** An error naming the parameter (counted from 1) and the method it belongs to. */
    public static RuntimeException parameterError(Method method, Throwable cause, int index, String message) {
        return new IllegalArgumentException(message + " (parameter #" + (index + 1) + ")\n    for method "
                + method.getDeclaringClass().getSimpleName() + "." + method.getName(), cause);
    }
}
