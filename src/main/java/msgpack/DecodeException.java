package msgpack;

import media.ParseFailure;

public final class DecodeException extends ParseFailure {

   /**
    * No cause, malformed false, type 1.
    */
   public DecodeException(String message) {
      super(message, (Throwable)null, false, 1);
   }

   public DecodeException(String message, Throwable cause, boolean malformed, int type) {
      super(message, cause, malformed, type);
   }
}
