/*
 * Encodes bytes as Base64 text through the JDK encoder; the fully qualified name is needed because
 * this class's own name hides java.util.Base64.
 */
package com.brilavan.core.common.utils;

public class Base64 {
    /** Standard Base64 on one line: a line break would end the script's string literal. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
