package org.welmetro.smblister.smblister.items;

/**
 * Lenient parsing helpers for values read from API responses.
 */
public class ParsingUtils {

    /**
     * Parse an integer, ignoring surrounding spaces.
     *
     * @return the number, or null for null or unparseable text (e.g. "N/A")
     */
    public static Integer parseIntegerSafe(String s) {
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a float, ignoring surrounding spaces.
     *
     * @return the number, or null for null or unparseable text (e.g. "N/A")
     */
    public static Float parseFloatSafe(String s) {
        if (s == null) return null;
        try {
            return Float.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True if name is exactly the name of one of the enum's constants, so valueOf will not throw.
     */
    public static <E extends Enum<E>> boolean isValidEnumValue(Class<E> enumClass, String name) {
        if (name == null) return false;
        for (E value : enumClass.getEnumConstants()) {
            if (value.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
