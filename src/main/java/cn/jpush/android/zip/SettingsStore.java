/*
 * Stores and reads string values through BaseStore under composite keys made by prepending a
 * prefix, decoded once at class load, to the caller's key. saveValue and loadValue build the key
 * the same way, so a value saved under a key is read back with that same key.
 */
package cn.jpush.android.zip;

public final class SettingsStore extends BaseStore {
   private static final String keyPrefix = decode("");

   public static void saveValue(String key, String value) {
      saveRaw((new StringBuilder(keyPrefix)).append(key).toString(), value);
   }

   public static String loadValue(String key) {
      // An entry that was never saved comes back as the empty-string default passed to loadRaw.
      return loadRaw((new StringBuilder(keyPrefix)).append(key).toString(), "");
   }

   // Removes the XOR masking from the key prefix, cycling through five key values.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 87;
            break;
         case 1:
            key = 90;
            break;
         case 2:
            key = 21;
            break;
         case 3:
            key = 1;
            break;
         default:
            key = 12;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
