/*
 * Null, empty and whitespace-only strings all count as having no content.
 */
package wdm.util;

public class StringUtils {

    public static boolean isNullOrEmptyOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
