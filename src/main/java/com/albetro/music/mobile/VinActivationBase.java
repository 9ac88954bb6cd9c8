/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.albetro.music.mobile;

public abstract class VinActivationBase {}
