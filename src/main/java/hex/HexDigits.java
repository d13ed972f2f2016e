/*
 * HexDigits stores the sixteen hexadecimal digits as a char array indexed by value, so
 * LOWER_CASE.digits[10] is 'a'.
 */
package hex;

public final class HexDigits {

   public static final HexDigits LOWER_CASE = new HexDigits(true);

   public final char[] digits;

   static {
      new HexDigits(false);
   }

   public HexDigits(boolean lowerCase) {
      String alphabet;
      if(lowerCase) {
         alphabet = "0123456789abcdef";
      } else {
         alphabet = "0123456789ABCDEF";
      }

      this.digits = alphabet.toCharArray();
   }
}
