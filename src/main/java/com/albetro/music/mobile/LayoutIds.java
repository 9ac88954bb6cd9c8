/*
 * Holds a single layout resource identifier in a mutable public static field.
 */
package com.albetro.music.mobile;

public abstract class LayoutIds {
    public static int layoutRes1 = 2131558532;
}
