/*
 * Treats a string as blank when it is null or empty after trim(), so " \t " counts as blank.
 */
package app.support;

public abstract class StringUtil {

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }
}
