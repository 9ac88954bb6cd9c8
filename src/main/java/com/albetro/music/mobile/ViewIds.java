/*
 * Holds integer view identifiers in mutable public static fields, so other code can read them by
 * name.
 */
package com.albetro.music.mobile;

public abstract class ViewIds {
    public static int viewRes1 = 2131362315;

    public static int viewRes2 = 2131362316;

    public static int viewRes3 = 2131362317;

    public static int viewRes4 = 2131362318;

    public static int viewRes5 = 2131362320;

    public static int viewRes6 = 2131362322;

    public static int viewRes7 = 2131362323;
}
