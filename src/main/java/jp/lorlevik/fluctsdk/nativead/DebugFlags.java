/*
 * A single global, mutable switch, off by default, that any code may read or set.
 */
package jp.lorlevik.fluctsdk.nativead;

public final class DebugFlags {
    public static boolean enabled = false;
}
