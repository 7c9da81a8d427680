/*
 * Stand-in for the platform's kd.bos.util.StringUtils.
 */
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
