package app.network;

import java.io.IOException;
import java.lang.reflect.Method;

import okhttp3.RequestBody;

import retrofit2.Converter;

/**
 * Converts method argument so that it can be used as a {@link RequestBody} field.
 */
public final class RequestBodyConverter extends ParameterConverter {
  public final Method method;
  public final int parameterIndex;
  public final Converter converter;

  public RequestBodyConverter(Method method, int parameterIndex,
      Converter converter) {
    this.method = method;
    this.parameterIndex = parameterIndex;
    this.converter = converter;
  }

  @Override public final void apply(RequestBuilder builder, Object value) {
    // A null body is an error, reported against this method parameter.
    if (value == null) {
      throw ParameterConverter.parameterError(method, parameterIndex,
          "Body parameter value must not be null.");
    }
    RequestBody body;
    try {
      // lets the IOException catch compile when convert declares no checked exception
      if (false) {
        throw (IOException) null;
      }
      // If the converter returns another type, the cast throws ClassCastException rather than a
      // parameter error.
      body = (RequestBody) converter.convert(value);
    } catch (IOException e) {
      // Wraps a checked conversion failure with the parameter position and the value.
      throw ParameterConverter.parameterError(
          method, e, parameterIndex, "Unable to convert " + value + " to RequestBody");
    }
    // Replaces any body already set on the builder.
    builder.body = body;
  }
}
