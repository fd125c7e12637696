/*
 * Packs and unpacks fields of a byte buffer: big-endian integer reads and writes, fixed-width
 * string slices, and zlib compression of strings. A string table decoded at class load supplies
 * the charset name in entry 0, used by readString, deflate and inflate. Entries 1 to 3 are joined
 * into messages built before deflate's warnings. Failures inside try blocks are logged and turned
 * into null or an empty string rather than thrown.
 */
package cn.jpush.android.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ZipUtil {
   private static final String[] strings = decode(new String[]{"", "", "", ""});

   /**
    * Copies exactly size bytes from offset before inflating them, so an out-of-range slice makes
    * arraycopy throw before inflation.
    */
   public static String inflateString(byte[] data, int offset, int size) {
      byte[] bytes = zeroBytes(size);
      System.arraycopy(data, offset, bytes, 0, bytes.length);
      return inflate(bytes);
   }

   /**
    * Reads size bytes big-endian: each byte shifts left by 8 times its distance from the last
    * byte, so 0x01 0x02 gives 256 + 2 = 258. The cast keeps only the low 32 bits when size exceeds
    * 4, and size 0 throws at the last-byte read.
    */
   public static int readUnsigned(byte[] data, int offset, int size) {
      byte[] bytes = zeroBytes(size);
      System.arraycopy(data, offset, bytes, 0, bytes.length);
      long value = 0L;

      for(int i = 0; i < bytes.length - 1; ++i) {
         value += (bytes[i] & 255L) << 8 * (bytes.length - 1 - i);
      }

      value += bytes[bytes.length - 1] & 255L;
      return (int)value;
   }

   public static String readString(byte[] data, int offset, int size) {
      try {
         byte[] bytes = zeroBytes(size);
         System.arraycopy(data, offset, bytes, 0, bytes.length);
         // A bad slice or an unknown charset name is logged and yields an empty string.
         return new String(bytes, strings[0]);
      } catch (Exception e) {
         Logger.error();
         return "";
      }
   }

   /**
    * Writes value big-endian into the four bytes at offset and returns the same array; with fewer
    * than four bytes left, null is returned.
    */
   public static byte[] writeInt(byte[] data, int value, int offset) {
      try {
         byte[] bytes = intToBytes(value);
         System.arraycopy(bytes, 0, data, offset, 4);
         return data;
      } catch (Exception e) {
         Logger.error();
         return null;
      }
   }

   public static byte[] writeString(byte[] data, String value, int offset) {
      try {
         // Uses the platform default charset, unlike readString, and writes no length or padding,
         // so the caller must size the field.
         byte[] bytes = value.getBytes();
         System.arraycopy(bytes, 0, data, offset, bytes.length);
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] deflate(String str) {
      // Null or empty input returns null, not an empty stream.
      if(str != null && !str.equals("")) {
         ByteArrayOutputStream bos = null;
         Deflater compress = new Deflater();

         try {
            byte[] input = str.getBytes(strings[0]);
            // finish() must come before the loop, or finished() would never turn true and the loop
            // would not end.
            compress.setLevel(9);
            compress.setInput(input);
            compress.finish();
            bos = new ByteArrayOutputStream(input.length);

            byte[] i;
            // Each pass writes however many bytes deflate put into the 1 KB buffer.
            for(i = new byte[1024]; !compress.finished(); bos.write(i, 0, compress.deflate(i))) {
               ;
            }

            byte[] result = bos.toByteArray();
            if(result.length > 1000) {
               (new StringBuilder(strings[2])).append(input.length).append(strings[1]).append(result.length).toString();
               Logger.warn();
            }
            return result;
         } catch (Exception e) {
            (new StringBuilder(strings[3])).append(str).toString();
            Logger.warn();
         } finally {
            compress.end();
            if(bos != null) {
               try {
                  bos.close();
               } catch (IOException e) {
                  Logger.error();
               }
            }

         }

         return null;
      } else {
         return null;
      }
   }

   private static String inflate(byte[] b) {
      if(b != null && b.length != 0) {
         Inflater decompress = null;
         ByteArrayOutputStream bos = null;
         decompress = new Inflater();
         decompress.reset();
         decompress.setInput(b);
         bos = new ByteArrayOutputStream();

         String datas;
         try {
            byte[] e = new byte[1024];

            while(!decompress.finished()) {
               // Wanting more input before the stream end means truncated data, so the loop aborts
               // instead of spinning; streams needing a preset dictionary are rejected too.
               if(decompress.needsInput() || decompress.needsDictionary()) {
                  throw new DataFormatException();
               }
               bos.write(e, 0, decompress.inflate(e));
            }

            byte[] data = bos.toByteArray();
            datas = new String(data, strings[0]);
         } catch (Exception e) {
            Logger.error();
            datas = "";
         } finally {
            decompress.end();

            try {
               bos.close();
            } catch (IOException e) {
               Logger.error();
               return "";
            }

         }

         return datas;
      } else {
         return "";
      }
   }

   /**
    * Keeps the low bytesLen bytes of value's big-endian form, zero-padding on the left past 4:
    * toBytes(258, 2) gives 01 02, and toBytes(258, 6) gives 00 00 00 00 01 02.
    */
   public static byte[] toBytes(int value, int bytesLen) {
      byte[] src = intToBytes(value);
      int length = bytesLen;
      byte[] result = new byte[length];
      int destPos = 0;
      int srcPos = src.length - length;
      if(length > src.length) {
         destPos = length - src.length;
         length = src.length;
         srcPos = 0;
      }

      System.arraycopy(src, srcPos, result, destPos, length);
      return result;
   }

   private static byte[] intToBytes(int value) {
      byte[] b = new byte[4];

      for(int i = 0; i < 4; ++i) {
         int shift = 8 * (b.length - 1 - i);
         // Shifts of 24, 16, 8 and 0 put the most significant byte first.
         b[i] = (byte)(255 & value >>> shift);
      }

      return b;
   }

   private static byte[] zeroBytes(int size) {
      byte[] b = new byte[size];

      for(int i = 0; i < b.length; ++i) {
         b[i] = 0;
      }

      return b;
   }

   // Removes the XOR masking from the string table, cycling through five key values.
   private static String[] decode(String[] args) {
      String[] ss = new String[args.length];

      for(int i = 0; i < args.length; ++i) {
         char[] chars = args[i].toCharArray();

         for(int j = 0; j < chars.length; ++j) {
            int key;
            switch(j % 5) {
            case 0:
               key = 38;
               break;
            case 1:
               key = 40;
               break;
            case 2:
               key = 51;
               break;
            case 3:
               key = 14;
               break;
            default:
               key = 118;
               break;
            }

            chars[j] = (char)(chars[j] ^ key);
         }

         ss[i] = (new String(chars)).intern();
      }

      return ss;
   }
}
