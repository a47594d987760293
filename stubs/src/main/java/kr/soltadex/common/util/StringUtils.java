// Stand-in for the maker's unpublished common library (kr.soltadex.common): null-safe string helpers
// (not commons-lang's StringUtils).
package kr.soltadex.common.util;

public class StringUtils {

    /** True for null, "" and whitespace-only text; any other object is judged by its toString(). */
    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /** Null-safe toString: "" for null. */
    public static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Normalises a filter value: trimmed, "" for null; never null. Does not escape regex characters. */
    public static String handleStr(Object value) {
        return valueOf(value).trim();
    }
}
