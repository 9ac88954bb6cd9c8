/*
 * Holds integer identifiers for drawable resources in public static fields, so other code refers
 * to them by name. The fields are not final, so any class can reassign them at run time.
 */
package com.albetro.music.mobile;

public abstract class DrawableResIds {
    public static int ic_arrow_back = 2131230917;

    public static int ic_music = 2131230918;

    public static int ic_pause = 2131230924;

    public static int ic_skip_next = 2131230929;

    public static int ic_skip_previous = 2131230930;

    public static int drawableRes6 = 2131230931;

    public static int drawableRes7 = 2131230932;

    public static int drawableRes8 = 2131230933;

    public static int drawableRes9 = 2131230938;

    public static int drawableRes10 = 2131231053;

    public static int drawableRes11 = 2131231107;

    public static int drawableRes12 = 2131231108;

    public static int drawableRes13 = 2131231109;

    public static int drawableRes14 = 2131231110;
}
