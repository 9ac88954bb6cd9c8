// Stand-in for the head unit's vehicle SDK: the simulated car's audio, with a five-band graphic
// equalizer (-12..12) whose bands, presets and bass switch live in memory. The last preset is the
// user's own ("custom"), which a band change switches to.
package com.ecarx.xui.adaptapi.audio.audiofx;

import android.content.Context;

import com.ecarx.xui.adaptapi.FunctionStatus;

public final class Audio implements IEqualizer {
    private static final int[] CENTERS = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Pop", "Rock", "Custom"};
    private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {-2, 3, 5, 3, -2}, {5, 2, -2, 2, 5}};
    private static final Audio INSTANCE = new Audio();
    private short[] levels;
    private short preset;
    private boolean bass;

    private Audio() {
        reset();
    }

    public static Audio create(Context context) {
        return INSTANCE;
    }

    /** Puts the simulated equalizer back in its factory state: preset Normal, bass off. */
    public synchronized void reset() {
        levels = PRESET_LEVELS[0].clone();
        preset = 0;
        bass = false;
    }

    public IEqualizer getEqualizer() {
        return this;
    }

    public IHarmanEqualizer getHarmanEqualizer() {
        return null;
    }

    @Override public FunctionStatus isEqualizerSupported() { return FunctionStatus.active; }
    @Override public short getNumberOfBands() { return (short) CENTERS.length; }
    @Override public short[] getBandLevelRange() { return new short[] {-12, 12}; }
    @Override public int getCenterFreq(short band) { return CENTERS[band]; }
    @Override public short getNumberOfPresets() { return (short) PRESETS.length; }
    @Override public String getPresetName(short index) { return PRESETS[index]; }
    @Override public boolean isMaxBassSupported() { return true; }
    @Override public synchronized short getBandLevel(short band) { return levels[band]; }
    @Override public synchronized short getCurrentPreset() { return preset; }
    @Override public synchronized boolean isMaxBassOn() { return bass; }

    @Override
    public synchronized boolean setBandLevel(short band, short level) {
        if (band < 0 || band >= levels.length || level < -12 || level > 12) return false;
        levels[band] = level;
        preset = (short) (PRESETS.length - 1);
        return true;
    }

    @Override
    public synchronized boolean usePreset(short index) {
        if (index < 0 || index >= PRESET_LEVELS.length) return false;
        preset = index;
        levels = PRESET_LEVELS[index].clone();
        return true;
    }

    @Override
    public synchronized boolean setMaxBassOn(boolean enabled) {
        bass = enabled;
        return true;
    }
}
