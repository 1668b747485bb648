package com.melvodor.lobi.libnakamap.utils;

/**
 * Checks of what the SDK's own code must hold; a failure is a bug in the SDK.
 */
public final class DebugAssert {
    private DebugAssert() {}

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertionError("unexpected null");
        }
    }
}
