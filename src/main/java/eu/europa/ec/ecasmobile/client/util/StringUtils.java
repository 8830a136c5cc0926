package eu.europa.ec.ecasmobile.client.util;

import java.util.List;

/**
 * A collection of String utilities
 *
 */
public final class StringUtils {

    /**
     * Checks for empty or null string
     *
     * @param data
     * @return
     */
    public static boolean isEmptyOrNull(String data) {
        // Trims before testing, so "  " counts as empty.
        return data == null ? true : "".equals(data.trim());
    }

    /**
     * Checks for not empty or null string
     *
     * @param data
     * @return
     */
    public static boolean isNotEmptyOrNull(String data) {
        return !isEmptyOrNull(data);
    }


    /**
     * Joins a list with a ',' (Comma).
     * NOTE:
     * Will return an empty string if collection is null or empty
     *
     * @param list
     * @return
     */
    public static String join(List<String> list) {
        return join(list, ',');
    }

    /**
     * Joins a list with a given character.
     * NOTE:
     * Will return an empty string if collection is null or empty
     *
     * @param list
     * @param joinChar
     * @return
     */
    public static String join(List<String> list, char joinChar) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(128);
        boolean first = true;
        for (String element : list) {
            // Every element but the first is preceded by a separator, so ["", "b"] gives ",b" and
            // ["a", "", "b"] gives "a,,b".
            if (!first) {
                builder.append(joinChar);
            }
            first = false;
            builder.append(element);
        }
        return builder.toString();
    }
}
