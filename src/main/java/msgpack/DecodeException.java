/*
 * DecodeException is a ParserException. The one-argument form has no cause, malformed false and
 * data type 1.
 */
package msgpack;

import androidx.media3.common.ParserException;

public final class DecodeException extends ParserException {

   public DecodeException(String message) {
      super(message, (Throwable)null, false, 1);
   }

   public DecodeException(String message, Throwable cause, boolean malformed, int type) {
      super(message, cause, malformed, type);
   }
}
