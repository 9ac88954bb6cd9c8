/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package com.albetro.music.mobile;

public abstract class EffectsBase {
}
