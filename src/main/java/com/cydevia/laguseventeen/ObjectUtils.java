package com.cydevia.laguseventeen;

public class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(final Object a, final Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
