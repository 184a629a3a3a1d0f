// Stand-in for the host server's SDK: enum lookup by name.
package com.tractionsoftware.commons.util;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /** The constant whose name matches the string, ignoring case, else the default. */
    public static <E extends Enum<E>> E enumFromString(Class<E> type, String name, E defaultValue) {
        if (name != null) {
            for (E e : type.getEnumConstants()) {
                if (e.name().equalsIgnoreCase(name.trim())) {
                    return e;
                }
            }
        }
        return defaultValue;
    }
}
