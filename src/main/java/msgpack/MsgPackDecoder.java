/*
 * MsgPackDecoder's static methods read a tagged binary format from a ParsableByteArray. Each value
 * is a one-byte type marker followed by its payload, and each string has a two-byte length.
 * Objects, counted maps and arrays recurse through readValue. Type 3 objects read key and value
 * pairs until marker 9, while maps and arrays carry a leading 32-bit count. Unsupported markers
 * yield null, and nulls are left out of every map and list.
 */
package msgpack;

import androidx.media3.common.util.ParsableByteArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import decoder.DecoderBase;
import androidx.media3.extractor.TrackOutput;

public final class MsgPackDecoder extends DecoderBase {

   public long position;
   public long[] keys;
   public long[] values;

   public MsgPackDecoder(TrackOutput input) {
      super(input);
   }

   // Reads one value of the given type marker; unsupported markers yield null.
   public static Serializable readValue(int type, ParsableByteArray buffer) {
      Object value;
      switch(type) {
      case 0:
         // Eight big-endian bytes are taken as the raw bits of an IEEE double.
         value = Double.valueOf(Double.longBitsToDouble(buffer.readLong()));
         break;
      case 1:
         boolean flag;
         // Only the byte 1 reads as true; 0 or 2 both read as false.
         if(buffer.readUnsignedByte() == 1) {
            flag = true;
         } else {
            flag = false;
         }

         return Boolean.valueOf(flag);
      case 2:
         return readString(buffer);
      case 3:
         HashMap map = new HashMap();

         while(true) {
            // The key is read before the marker, so even the closing marker 9 follows a key
            // string, which is discarded.
            String key = readString(buffer);
            type = buffer.readUnsignedByte();
            // Marker 9 ends the object.
            if(type == 9) {
               value = map;
               break;
            }

            Serializable entry = readValue(type, buffer);
            if(entry != null) {
               map.put(key, entry);
            }
         }
         break;
      case 8:
         value = readMap(buffer);
         break;
      case 10:
         // The count is an unsigned 32-bit value. ParsableByteArray throws if the top bit is set,
         // rather than returning a negative size.
         int count = buffer.readUnsignedIntToInt();
         ArrayList list = new ArrayList(count);

         for(int index = 0; index < count; ++index) {
            Serializable element = readValue(buffer.readUnsignedByte(), buffer);
            if(element != null) {
               list.add(element);
            }
         }

         value = list;
         break;
      case 11:
         // The millisecond time is stored as a double and truncated to long. Two more bytes follow
         // and are skipped.
         Date date = new Date((long)Double.longBitsToDouble(buffer.readLong()));
         buffer.skipBytes(2);
         value = date;
         break;
      default:
         value = null;
      }

      return (Serializable)value;
   }

   public static HashMap readMap(ParsableByteArray buffer) {
      int count = buffer.readUnsignedIntToInt();
      HashMap map = new HashMap(count);

      for(int index = 0; index < count; ++index) {
         String key = readString(buffer);
         Serializable entry = readValue(buffer.readUnsignedByte(), buffer);
         if(entry != null) {
            map.put(key, entry);
         }
      }

      return map;
   }

   public static String readString(ParsableByteArray buffer) {
      int length = buffer.readUnsignedShort();
      int start = buffer.getPosition();
      buffer.skipBytes(length);
      // The bytes are decoded in the platform default charset. For example, 00 03 followed by
      // three bytes gives a three-byte string and leaves the position after them.
      return new String(buffer.getData(), start, length);
   }
}
