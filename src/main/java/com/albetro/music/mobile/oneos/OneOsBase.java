/*
 * Declares an empty abstract base class with no members.
 */
package com.albetro.music.mobile.oneos;

public abstract class OneOsBase {}
