/*
 * Two static helpers, where areStringsEqual only delegates to areEqual. (null, null) gives true,
 * (null, "a") gives false, and ("a", null) calls "a".equals(null), which gives false.
 */
package tasks;

/** Null-safe equality helpers used by the models' equals methods. */
public class ProfileOrHotelLoadTask {

    /** True when both are null or the first equals the second. */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean areStringsEqual(String first, String second) {
        return areEqual(first, second);
    }
}
