package ch.schiller.commons;

/**
 * Null-safe checks on strings.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for null, empty or whitespace-only values.
     */
    public static boolean isBlank(String value) {
        // trim strips only characters up to U+0020, so a non-breaking space counts as content.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
