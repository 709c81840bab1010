/*
 * A single global switch: a mutable static boolean that is false until set.
 */
package com.ixmenia.sdk.ui.simplecropview.settings;

public class Flags {
    public static boolean enabled;
}
