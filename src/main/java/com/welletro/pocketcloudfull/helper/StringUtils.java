package com.welletro.pocketcloudfull.helper;

public class StringUtils {

    public static boolean isNotEmptyOrNull(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * True when any of the values is null or blank.
     */
    public static boolean isEmptyOrNull(String... values) {
        for (String value : values) {
            if (!isNotEmptyOrNull(value)) {
                return true;
            }
        }
        return false;
    }
}
