// Stand-in for the host server's SDK: base64 of UTF-8 strings.
package com.bralatix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class FormUtil {

    private FormUtil() {
    }

    public static String base64encodeFromString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64decodeToString(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
