// Stand-in for the head unit's vehicle SDK: the graphic equalizer.
package com.ecarx.xui.adaptapi.audio.audiofx;

import com.ecarx.xui.adaptapi.FunctionStatus;

/**
 * Graphic equalizer queries and setters, implemented here by the simulated car's Audio.
 */
public interface IEqualizer {
    FunctionStatus isEqualizerSupported();

    short getNumberOfBands();

    short[] getBandLevelRange();

    int getCenterFreq(short band);

    short getNumberOfPresets();

    String getPresetName(short preset);

    boolean isMaxBassSupported();

    short getBandLevel(short band);

    short getCurrentPreset();

    boolean isMaxBassOn();

    boolean setBandLevel(short band, short level);

    boolean usePreset(short preset);

    boolean setMaxBassOn(boolean enabled);
}
