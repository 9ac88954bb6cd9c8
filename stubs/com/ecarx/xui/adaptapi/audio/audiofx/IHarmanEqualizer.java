// Stand-in for the head unit's vehicle SDK: the three-band equalizer type. The simulated car has
// none (Audio.getHarmanEqualizer gives null).
package com.ecarx.xui.adaptapi.audio.audiofx;

public interface IHarmanEqualizer {}
