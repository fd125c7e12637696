/*
 * Reads a string value from a class and method that are named by masked constants and found at run
 * time, so there is no compile-time link to that class. invoke does the whole lookup in one call
 * and returns the caller's default whenever the class, the method or the call cannot be used.
 */
package cn.jpush.android.service;

import android.content.Context;

import java.lang.reflect.Method;

public final class ReflectiveInvoker {
    private static final String[] strings = new String[]{decode(""), decode("")};

    // String constants are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with one of five masks picked by index % 5, so index 7 takes the
        // case-2 mask; running the same pass again restores the input.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    // Calls a static (String, String) method of a class loaded by name; returns defaultValue if that fails.
    public static String invoke(Context context, String key, String defaultValue) {
        String result;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class targetClass = classLoader.loadClass(ReflectiveInvoker.strings[0]);
            String methodName = ReflectiveInvoker.strings[1];
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = String.class;
            parameterTypes[1] = String.class;
            Method method = targetClass.getMethod(methodName, parameterTypes);
            // Method.invoke ignores the receiver when the method is static; a null key or default
            // makes new String throw NullPointerException, which the generic catch turns into the
            // fallback result.
            result = ((String) method.invoke(targetClass, new Object[] {new String(key), new String(defaultValue)}));
        }
        catch(IllegalArgumentException e) {
            // IllegalArgumentException alone is rethrown; any other exception, such as a missing
            // class or method or a non-String result, yields defaultValue.
            throw e;
        }
        catch(Exception e) {
            result = defaultValue;
        }

        return result;
    }
}
