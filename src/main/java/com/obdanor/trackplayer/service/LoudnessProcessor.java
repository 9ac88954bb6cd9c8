/*
 * Processes 16-bit PCM audio through an effect chain that is set up from process-wide settings,
 * then peak-limits the result and can optionally level-match it against the raw input and publish
 * level measurements. The static setters replace an immutable Settings object or the output mode.
 * Each instance notices a change because the reference differs, rebuilds its FilterChain and
 * crossfades to it over 1/28 s. queueInput works on blocks of 1/125 s. A forward pass runs the
 * chain and computes the gain each frame needs, a backward pass makes that gain reduction start
 * ahead of each peak, and a final forward pass applies release smoothing and writes the shorts.
 * invalidate() and getSnapshot() reach every instance through static state: the first bumps a
 * generation counter that clears per-instance state, and the second turns measurement on or off.
 */
package com.obdanor.trackplayer.service;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio processor for 16-bit PCM that applies equalization, gain, transient shaping and stereo
 * effects, limits output peaks and optionally collects level measurements.
 */
public final class LoudnessProcessor extends BaseAudioProcessor {
    /**
     * Limiter ceiling when a chain does real work: 10^-0.025 is -0.5 dB in amplitude, so this is
     * about 30934 instead of 32767.
     */
    private static final double PEAK_HEADROOM_LINEAR = Math.pow(10.0, -0.025) * 32767.0;
    /**
     * Bumped by invalidate(); each instance compares it with lastGeneration at the start of its
     * next buffer.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Written about every third of a second of measured audio, cleared by invalidate(), and read
     * by getSnapshot().
     */
    private static volatile Snapshot latestSnapshot;
    /**
     * Set on every getSnapshot() call; while true, queueInput keeps a copy of the input so it can
     * be measured against the output.
     */
    private static volatile boolean sessionActive = false;
    /**
     * Centre frequencies of the 10-band graphic EQ. The array length also caps parametric EQ at 10
     * bands, and an input of exactly 10 values is read as graphic gains.
     */
    private static final double[] bandFrequencies = new double[]{31.5, 63.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0};
    /**
     * Its identity matters. queueInput compares settings by reference, raw modes target this
     * object, and FilterChain.build returns null for it because it has no bands, no gain, and
     * neither normalize nor compress.
     */
    private static final Settings DEFAULT_SETTINGS;
    /**
     * Always replaced as a whole under the class lock, so readers see one consistent set of
     * values. A new reference is what tells instances that something changed.
     */
    private static volatile Settings settings;
    private static volatile OutputMode mode;
    /**
     * -1 makes the first buffer after onReset() clear limiter, shaper, delay and measurement
     * state.
     */
    private int lastGeneration = -1;
    /**
     * The settings reference seen on the previous buffer; a new reference restarts the
     * loudness-offset estimate.
     */
    private Settings lastSettings;
    /**
     * Chain gain, moved toward activeSettings.linearGain once per frame with a 12 ms time
     * constant.
     */
    private double gain = 1.0;
    /**
     * Limiter gain carried across blocks. It can drop immediately and recovers toward 1 with a 9
     * ms release.
     */
    private double limiterGain = 1.0;
    /**
     * The settings the current chain was built for. It is null after a flush, which makes the next
     * buffer install a chain at once without crossfading.
     */
    private Settings activeSettings;
    /**
     * Null means bypass. While a transition runs, pendingChain is the destination, and a null
     * pendingChain means fading out to bypass.
     */
    private FilterChain activeChain;
    private FilterChain pendingChain;
    private int transitionProgress;
    /**
     * Length of the running crossfade in frames; 0 means no transition.
     */
    private int transitionFrames;
    private double[] chainOutput = new double[0];
    private double[] limitGains = new double[0];
    /**
     * Despite the name, this is incremented once per sample, not once per frame.
     */
    private long frameCount;
    private long gainReductionCount;
    private double inputSquares;
    private double outputSquares;
    private double peakInput;
    private double peakOutput;
    private double[] inputScratch = new double[0];
    private double[] chainScratch = new double[0];
    private double[] sideScratch = new double[0];
    /**
     * Gated sums, collected only while settled: energy of the processed output before outputGain,
     * compared with energy of the raw input.
     */
    private long gatedCount;
    private double gatedRawEnergy;
    private double gatedInputEnergy;
    /**
     * Smoothed estimate in dB of how much louder processed audio is than raw audio; only
     * meaningful while hasGainOffset is true.
     */
    private double gainOffsetDb;
    private boolean hasGainOffset;
    /**
     * Smoothed level-matching gain. It always stays between the target gain and 1, because every
     * target is at most 0 dB.
     */
    private double outputGain = 1.0;
    private double minLimiterGain = 1.0;

    /**
     * Reads 4-value tuples (type, frequency, gain dB, Q) and appends a Biquad at filters[count]
     * for each one kept, then returns the new count. Types 3–5 are always kept because their gain
     * is unused. The caller must size filters for every tuple.
     */
    private static int fillBands(Biquad[] filters, int count, double[] bands, int sampleRate, int channels) {
        for (int index = 0; index < bands.length; index += 4) {
            int type = (int) bands[index];
            double frequency = bands[index + 1];
            double gainDb = bands[index + 2];
            double q = bands[index + 3];
            // Skip bands at or above Nyquist and flat peaking/shelving bands
            if (frequency < sampleRate * 0.5 && (type > 2 || gainDb != 0.0)) {
                filters[count++] = new Biquad(type, frequency, gainDb, q, sampleRate, channels);
            }
        }

        return count;
    }

    /**
     * One-pole smoothing coefficient for a time constant. Example: at 48000 Hz with 0.025 s, 1 -
     * e^(-1/1200) is about 0.000833 per step.
     */
    private static double smoothingFactor(int sampleRate, double seconds) {
        return 1.0 - Math.exp(-1.0 / (sampleRate * seconds));
    }

    /**
     * Makes every instance clear its limiter, shaper, delay and measurement state on its next
     * buffer, and hides the old snapshot until a new one is produced.
     */
    static void invalidate() {
        generation.incrementAndGet();
        latestSnapshot = null;
    }

    private static double clampUnit(double value) {
        // NaN and infinities become 0; every other value is clamped to [0, 1].
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    static Settings defaultSettings() {
        return DEFAULT_SETTINGS;
    }

    static double smoothingCoefficient(int sampleRate, double seconds) {
        return smoothingFactor(sampleRate, seconds);
    }

    /**
     * An array of exactly 10 values is taken as graphic gains; anything else must be valid
     * parametric tuples or an IllegalArgumentException is thrown. Gain is clamped to [-12, 6] dB,
     * and threshold and ratio to [0, 1]. In FilterChain.build the threshold shapes the preset EQ
     * and the ratio sets stereo widening. Balance and width are carried over unchanged.
     */
    static synchronized void updateSettings(boolean parametricEq, double[] bands, double gainDb, boolean normalize, boolean compress, double compressThreshold, double compressRatio) {
        double[] eqBands = bands.length == bandFrequencies.length ? expandEqBands(bands) : validateBands(bands);
        double clampedGain = Double.isFinite(gainDb) ? Math.max(-12.0, Math.min(6.0, gainDb)) : 0.0;
        double threshold = clampUnit(compressThreshold);
        double ratio = clampUnit(compressRatio);
        Settings current = settings;
        // Settings are only replaced when a value really differs, so repeating the same values
        // does not make instances reset their measurement.
        if (current.parametricEq != parametricEq || current.gainDb != clampedGain || current.normalize != normalize || current.compress != compress || current.compressThreshold != threshold || current.compressRatio != ratio || !Arrays.equals(current.eqBands, eqBands)) {
            settings = new Settings(parametricEq, eqBands, clampedGain, normalize, compress, threshold, ratio, current.balance, current.width);
        }

    }

    /**
     * Balance is clamped to [-1, 1] and width to [0, 1]. FilterChain.build uses both only when
     * parametricEq is set.
     */
    public static synchronized void setBalanceAndWidth(double balance, double width) {
        double clampedBalance = Double.isFinite(balance) ? Math.max(-1.0, Math.min(1.0, balance)) : 0.0;
        double clampedWidth = clampUnit(width);
        Settings current = settings;
        if (current.balance != clampedBalance || current.width != clampedWidth) {
            settings = new Settings(current.parametricEq, current.eqBands, current.gainDb, current.normalize, current.compress, current.compressThreshold, current.compressRatio, clampedBalance, clampedWidth);
        }

    }

    private static double toDecibels(double amplitude) {
        // Converts to dBFS relative to 32768. Amplitudes below 1 are raised to 1, so the floor is
        // about -90.3 dB.
        return Math.log10(Math.max(1.0, amplitude) / 32768.0) * 20.0;
    }

    /**
     * Turns each graphic gain into a peaking band (type 0) at the matching frequency with Q 1.4,
     * and clamps the gain to ±6 dB. Example: gains[3] = 2.5 gives {0, 250, 2.5, 1.4} at offset 12.
     */
    private static double[] expandEqBands(double[] gains) {
        double[] bands = new double[gains.length * 4];

        for (int band = 0; band < gains.length; ++band) {
            int offset = band * 4;
            bands[offset] = 0.0;
            bands[offset + 1] = bandFrequencies[band];
            bands[offset + 2] = Double.isFinite(gains[band]) ? Math.max(-6.0, Math.min(6.0, gains[band])) : 0.0;
            bands[offset + 3] = 1.4;
        }

        return bands;
    }

    private static boolean usesRawInput(OutputMode outputMode) {
        // RAW and MATCH_RAW play the input unprocessed by driving the chain toward
        // DEFAULT_SETTINGS.
        return outputMode == LoudnessProcessor.OutputMode.RAW || outputMode == LoudnessProcessor.OutputMode.MATCH_RAW;
    }

    static boolean isEffectActive() {
        Settings current = settings;
        // Balance and width are not considered here.
        return current.parametricEq || current.gainDb != 0.0 || current.normalize || current.compress;
    }

    public static void setMode(boolean raw, boolean match) {
        // (raw, match) maps as: (false, false) OFF, (true, false) RAW, (false, true) MATCH_EFFECT,
        // (true, true) MATCH_RAW.
        mode = !match ? (raw ? OutputMode.RAW : OutputMode.OFF) : (raw ? OutputMode.MATCH_RAW : OutputMode.MATCH_EFFECT);
    }

    /**
     * Works on the output buffer after it has been flipped, using absolute get and put so its
     * position does not move. input, when not null, is a duplicate positioned at the start of the
     * original input and is read in step with the output samples. It smooths outputGain toward the
     * level-matching target, feeds the measurement sums, updates the offset estimate, and
     * publishes a Snapshot about every third of a second.
     */
    private void applyGainAndMeasure(ByteBuffer input, ByteBuffer output, int channels, int sampleRate, OutputMode outputMode, boolean settled) {
        boolean measuring = input != null;
        boolean gating = measuring && settled;
        double targetDb = 0.0;
        // MATCH_EFFECT turns processed audio down by the offset when processed is louder.
        // MATCH_RAW turns raw audio down when processed is quieter. Example: an offset of +3 dB
        // gives -3 dB in MATCH_EFFECT and 0 dB in MATCH_RAW, and -2 dB gives 0 and -2. Other modes
        // target 0 dB, so the gain glides back to 1.
        if (this.hasGainOffset) {
            if (outputMode == LoudnessProcessor.OutputMode.MATCH_EFFECT) {
                targetDb = Math.min(0.0, -this.gainOffsetDb);
            } else if (outputMode == LoudnessProcessor.OutputMode.MATCH_RAW) {
                targetDb = Math.min(0.0, this.gainOffsetDb);
            }
        }

        double targetGain = Math.pow(10.0, targetDb / 20.0);
        // 25 ms time constant, applied once per frame.
        double smoothing = smoothingFactor(sampleRate, 0.025);
        int frameBytes = channels * 2;

        int frameStart;
        // Only whole frames are handled; a trailing partial frame is left as it is.
        for (frameStart = output.position(); frameStart + frameBytes <= output.limit(); frameStart += frameBytes) {
            this.outputGain += (targetGain - this.outputGain) * smoothing;
            // Snapping lets outputGain return to exactly 1.0, which queueInput needs before it can
            // skip this method.
            if (Math.abs(this.outputGain - targetGain) < 1.0E-5) {
                this.outputGain = targetGain;
            }

            for (int position = frameStart; position < frameStart + frameBytes; position += 2) {
                // Sample after chain and limiter but before level matching.
                double processed = output.getShort(position);
                double adjusted = Math.round(processed * this.outputGain);
                // Since outputGain is never above 1, the rounded value stays within short range.
                // The buffer is rewritten only when the gain is not unity.
                if (this.outputGain != 1.0) {
                    output.putShort(position, (short) adjusted);
                }

                if (measuring) {
                    double raw = input.getShort();
                    this.inputSquares += raw * raw;
                    this.outputSquares += adjusted * adjusted;
                    this.peakInput = Math.max(this.peakInput, Math.abs(raw));
                    this.peakOutput = Math.max(this.peakOutput, Math.abs(adjusted));
                    ++this.frameCount;
                    if (gating) {
                        this.gatedInputEnergy += raw * raw;
                        this.gatedRawEnergy += processed * processed;
                        ++this.gatedCount;
                    }
                }
            }
        }

        // Re-estimate the loudness difference between processed and raw audio about every third of a second
        if (this.gatedCount >= (long) sampleRate * channels / 3L) {
            // 1073.741824 is 32.768 squared, so both signals must average above about -60 dBFS per
            // sample before the ratio is trusted.
            double minimumEnergy = this.gatedCount * 1073.741824;
            if (this.gatedInputEnergy > minimumEnergy && this.gatedRawEnergy > minimumEnergy) {
                // Energy ratio in dB, clamped to ±12. Example: processed energy twice the raw
                // energy gives about +3.01 dB.
                double offsetDb = Math.max(-12.0, Math.min(12.0, Math.log10(this.gatedRawEnergy / this.gatedInputEnergy) * 10.0));
                if (this.hasGainOffset) {
                    // Moves 30% toward the new reading. Example: previous 2 dB and new 4 dB give
                    // 2.6 dB.
                    offsetDb = this.gainOffsetDb + (offsetDb - this.gainOffsetDb) * 0.3;
                }

                this.gainOffsetDb = offsetDb;
                this.hasGainOffset = true;
            }

            // The gate window restarts even when it was too quiet to update the estimate.
            this.gatedCount = 0L;
            this.gatedRawEnergy = 0.0;
            this.gatedInputEnergy = 0.0;
        }

        // One third of a second of samples. Example: at 48000 Hz stereo that is 32000 samples.
        if (this.frameCount >= (long) sampleRate * channels / 3L) {
            double channelCount = channels;
            double samples = this.frameCount;
            // Layout: input RMS, output RMS, input peak and output peak in dBFS; smoothed chain
            // gain in dB; percent of frames with limiting; sample rate; channels; deepest limiter
            // reduction in dB, capped at 120 by the 1e-6 floor; current target dB; and 1 if an
            // offset is known.
            double[] values = new double[]{toDecibels(Math.sqrt(this.inputSquares / samples)), toDecibels(Math.sqrt(this.outputSquares / samples)), toDecibels(this.peakInput), toDecibels(this.peakOutput), Math.log10(this.gain) * 20.0, this.gainReductionCount * 100.0 * channelCount / samples, sampleRate, channelCount, -20.0 * Math.log10(Math.max(this.minLimiterGain, 1.0E-6)), targetDb, this.hasGainOffset ? 1.0 : 0.0};
            latestSnapshot = new Snapshot(values);
            this.resetStats();
        }

    }

    /**
     * Allows at most 10 tuples. Type must be an integer from 0 to 5, frequency 20–20000 Hz, gain
     * ±15 dB and Q 0.1–10. The negated comparisons also reject NaN. A copy is returned, so later
     * changes to the caller's array do not reach Settings.
     */
    private static double[] validateBands(double[] bands) {
        if (bands.length % 4 == 0 && bands.length <= bandFrequencies.length * 4) {
            for (int index = 0; index < bands.length; index += 4) {
                double type = bands[index];
                double frequency = bands[index + 1];
                double gainDb = bands[index + 2];
                double q = bands[index + 3];
                if (type != (int) type || type < 0.0 || type > 5.0 || !(frequency >= 20.0) || !(frequency <= 20000.0) || !(gainDb >= -15.0) || !(gainDb <= 15.0) || !(q >= 0.1) || !(q <= 10.0)) {
                    throw new IllegalArgumentException("Invalid parametric EQ band");
                }
            }

            return bands.clone();
        } else {
            throw new IllegalArgumentException("Invalid parametric EQ band count");
        }
    }

    /**
     * Reads frames × channels samples from input and writes the same number to output. The first
     * pass fills chainOutput and the per-frame limit gains, the backward pass adds lookahead, and
     * the final pass applies release smoothing and writes the shorts.
     */
    private void processFrames(ByteBuffer input, ByteBuffer output, int channels, int frames, double lookaheadCoefficient, double releaseCoefficient, double gainCoefficient, boolean measuring) {
        // When activeChain is null, a transition is running and pendingChain is non-null, because
        // queueInput() only starts a transition if one of them exists.
        FilterChain chain = this.activeChain != null ? this.activeChain : this.pendingChain;
        // Two chains are being blended. When activeChain is null instead, the audio fades in from
        // dry, and when pendingChain is null it fades out to dry.
        boolean crossfading = this.transitionFrames != 0 && this.activeChain != null && this.pendingChain != null;
        boolean fadingOut = this.transitionFrames != 0 && this.pendingChain == null;
        // Full scale is used only when no chain involved has bands, gain or normalize set, for
        // example a chain that only shapes envelopes; otherwise the 0.5 dB headroom applies.
        double ceiling = !chain.active && (!crossfading || !this.pendingChain.active) ? 32767.0 : PEAK_HEADROOM_LINEAR;
        int sampleIndex = 0;

        for (int frame = 0; frame < frames; ++frame) {
            // Counts frames done in earlier blocks, so progress rises from 1/transitionFrames to
            // exactly 1 across the whole transition.
            double progress = this.transitionFrames == 0 ? 1.0 : (this.transitionProgress + frame + 1.0) / this.transitionFrames;
            this.gain += (this.activeSettings.linearGain - this.gain) * gainCoefficient;
            double frameGain = this.gain;
            if (fadingOut) {
                // Eases the gain toward unity while fading to bypass. Example: gain 2 at progress
                // 0.5 gives 1.5.
                frameGain = (frameGain - 1.0) * (1.0 - progress) + 1.0;
            }

            double frameCeiling = fadingOut ? ceiling + (32767.0 - ceiling) * progress : ceiling;

            for (int channel = 0; channel < channels; ++channel) {
                this.inputScratch[channel] = input.getShort();
            }

            // The ceiling is divided by frameGain because the chain output is multiplied by that
            // gain afterward, so the shaper and widening limits hold after gain.
            chain.process(this.inputScratch, this.chainScratch, frameCeiling / frameGain);
            if (crossfading) {
                this.pendingChain.process(this.inputScratch, this.sideScratch, frameCeiling / frameGain);
            }

            double framePeak = 0.0;

            for (int channel = 0; channel < channels; ++channel) {
                double dry = this.inputScratch[channel];
                double wet = this.chainScratch[channel];
                if (crossfading) {
                    wet += (this.sideScratch[channel] - wet) * progress;
                }

                if (this.activeChain == null) {
                    wet = dry + (wet - dry) * progress;
                }

                if (fadingOut) {
                    wet += (dry - wet) * progress;
                }

                double sample = wet * frameGain;
                this.chainOutput[sampleIndex++] = sample;
                framePeak = Math.max(framePeak, Math.abs(sample));
            }

            // Gain needed to bring this frame's peak down to the ceiling.
            this.limitGains[frame] = framePeak > frameCeiling ? frameCeiling / framePeak : 1.0;
        }

        // Backward pass so gain reduction starts ahead of each peak
        double lookaheadGain = 1.0;

        // Each frame takes the smaller of its own need and a value recovering from later frames,
        // so reduction ramps in over about 0.7 ms. The pass starts at 1.0 at the block end, so it
        // only looks ahead within this block.
        for (int frame = frames - 1; frame >= 0; --frame) {
            lookaheadGain = Math.min(this.limitGains[frame], lookaheadGain + (1.0 - lookaheadGain) * lookaheadCoefficient);
            this.limitGains[frame] = lookaheadGain;
        }

        int outputIndex = 0;

        for (int frame = 0; frame < frames; ++frame) {
            // The gain never exceeds the frame's limit, so every written sample stays within the
            // ceiling apart from rounding.
            this.limiterGain = Math.min(this.limitGains[frame], this.limiterGain + (1.0 - this.limiterGain) * releaseCoefficient);
            if (measuring) {
                // 0.99 is about -0.09 dB; frames below it count as limited.
                if (this.limiterGain < 0.99) {
                    ++this.gainReductionCount;
                }

                this.minLimiterGain = Math.min(this.minLimiterGain, this.limiterGain);
            }

            for (int channel = 0; channel < channels; ++channel) {
                output.putShort((short) Math.round(this.chainOutput[outputIndex++] * this.limiterGain));
            }
        }

    }

    /**
     * Also records whether measurement is wanted, which every instance picks up on its next
     * buffer. Returns null when inactive, when no snapshot exists yet, or when the snapshot is
     * older than 1.5 s.
     */
    public static Snapshot getSnapshot(boolean active) {
        sessionActive = active;
        Snapshot snapshot = latestSnapshot;
        return active && snapshot != null && System.nanoTime() - snapshot.timestamp < 1500000000L ? snapshot : null;
    }

    /**
     * Once the offset is cleared the target becomes 0 dB, so outputGain glides back to 1.
     */
    private void resetMeasurement() {
        this.gatedCount = 0L;
        this.gainOffsetDb = 0.0;
        this.gatedRawEnergy = 0.0;
        this.gatedInputEnergy = 0.0;
        this.hasGainOffset = false;
    }

    private void resetStats() {
        this.gainReductionCount = 0L;
        this.frameCount = 0L;
        this.peakOutput = 0.0;
        this.peakInput = 0.0;
        this.outputSquares = 0.0;
        this.inputSquares = 0.0;
        this.minLimiterGain = 1.0;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputFormat) {
        // Only 16-bit PCM is supported
        return inputFormat.encoding != C.ENCODING_PCM_16BIT ? AudioProcessor.AudioFormat.NOT_SET : inputFormat;
    }

    /**
     * Per buffer, in order: apply a generation reset, detect new settings, pick the target
     * settings and possibly start a crossfade, run the chain block by block, copy whatever is
     * left, then level-match and measure.
     */
    @Override
    public void queueInput(ByteBuffer input) {
        int remaining = input.remaining();
        if (remaining != 0) {
            // The output is sized to the whole input, and getShort/putShort need little-endian
            // order to read PCM samples correctly.
            ByteBuffer output = this.replaceOutputBuffer(remaining).order(ByteOrder.LITTLE_ENDIAN);
            AudioProcessor.AudioFormat format = this.inputAudioFormat;
            int channels = format.channelCount;
            int sampleRate = format.sampleRate;
            int currentGeneration = generation.get();
            // Limiter, shaper and delay state and the measurements are cleared. Band filter state is
            // kept.
            if (this.lastGeneration != currentGeneration) {
                this.lastGeneration = currentGeneration;
                this.limiterGain = 1.0;
                if (this.activeChain != null && this.activeChain.shaper != null) {
                    this.activeChain.shaper.reset();
                }

                if (this.activeChain != null && this.activeChain.delay != null) {
                    this.activeChain.delay.reset();
                }

                if (this.pendingChain != null && this.pendingChain.shaper != null) {
                    this.pendingChain.shaper.reset();
                }

                if (this.pendingChain != null && this.pendingChain.delay != null) {
                    this.pendingChain.delay.reset();
                }

                this.resetMeasurement();
                this.resetStats();
            }

            OutputMode outputMode = mode;
            Settings currentSettings = settings;
            // An offset measured under other settings no longer describes the current processing.
            if (this.lastSettings != currentSettings) {
                this.lastSettings = currentSettings;
                this.resetMeasurement();
            }

            Settings targetSettings = usesRawInput(outputMode) ? DEFAULT_SETTINGS : currentSettings;
            // Gating happens only when the chain fully reflects the user settings in effect, so
            // the offset compares processed and raw audio under those settings.
            boolean settled = this.activeSettings == currentSettings && targetSettings == currentSettings && this.transitionFrames == 0;
            // A change that arrives during a transition waits until that transition finishes and
            // is picked up on a later buffer.
            if (this.transitionFrames == 0 && this.activeSettings != targetSettings) {
                FilterChain chain = FilterChain.build(targetSettings, sampleRate, channels);
                // After a flush or on the first buffer the chain is installed directly. If both
                // the old and new chains are null, only the settings are recorded.
                if (this.activeSettings == null) {
                    this.activeChain = chain;
                } else if (this.activeChain != null || chain != null) {
                    // Crossfade to the new chain over 1/28 s
                    this.pendingChain = chain;
                    this.transitionProgress = 0;
                    this.transitionFrames = Math.max(1, sampleRate / 28);
                }

                this.activeSettings = targetSettings;
            }

            input.order(ByteOrder.LITTLE_ENDIAN);
            // The duplicate has its own position, so it still points at the start of the input
            // after processing consumes it. A duplicate starts big-endian, so its byte order is
            // set again.
            ByteBuffer measurementInput = sessionActive ? input.duplicate().order(ByteOrder.LITTLE_ENDIAN) : null;
            // When bypassed with no transition, no processing happens and put() copies the input
            // unchanged.
            if (this.activeChain != null || this.transitionFrames != 0) {
                // Blocks are 8 ms long. Example: 384 frames at 48000 Hz.
                int blockFrames = Math.max(1, sampleRate / 125);
                if (this.chainOutput.length < blockFrames * channels) {
                    this.chainOutput = new double[blockFrames * channels];
                }

                if (this.limitGains.length < blockFrames) {
                    this.limitGains = new double[blockFrames];
                }

                if (this.inputScratch.length != channels) {
                    this.inputScratch = new double[channels];
                    this.chainScratch = new double[channels];
                    this.sideScratch = new double[channels];
                }

                // Time constants: 0.7 ms lookahead, 9 ms release and 12 ms chain-gain smoothing.
                double lookaheadCoefficient = 1.0 - Math.exp(-1.0 / (0.0007 * sampleRate));
                double releaseCoefficient = 1.0 - Math.exp(-1.0 / (0.009 * sampleRate));
                double gainCoefficient = 1.0 - Math.exp(-1.0 / (0.012 * sampleRate));
                int frameBytes = channels * 2;

                // Stops early if a fade into bypass ends in the middle of the buffer; the rest is
                // copied as it is below.
                while ((this.activeChain != null || this.transitionFrames != 0) && input.remaining() >= frameBytes) {
                    int frames = Math.min(blockFrames, input.remaining() / frameBytes);
                    if (this.transitionFrames != 0) {
                        // A block never crosses the end of a transition, so the chain swap happens
                        // exactly on the last faded frame.
                        frames = Math.min(frames, this.transitionFrames - this.transitionProgress);
                    }

                    this.processFrames(input, output, channels, frames, lookaheadCoefficient, releaseCoefficient, gainCoefficient, measurementInput != null);
                    if (this.transitionFrames != 0) {
                        this.transitionProgress += frames;
                        if (this.transitionProgress == this.transitionFrames) {
                            this.activeChain = this.pendingChain;
                            this.pendingChain = null;
                            this.transitionFrames = 0;
                            if (this.activeChain == null) {
                                // Unity values make a later fade-in start from a neutral gain and
                                // limiter.
                                this.gain = 1.0;
                                this.limiterGain = 1.0;
                            }
                        }
                    }
                }
            }

            // Copies bytes the loop did not process, which are either bypassed audio or a trailing
            // partial frame.
            output.put(input);
            ((Buffer) output).flip();
            if (measurementInput == null && this.outputGain == 1.0) {
                // With nothing to measure and unity gain, stale measurements are dropped so a
                // later session starts fresh.
                if (this.frameCount != 0L || this.gatedCount != 0L || this.hasGainOffset) {
                    this.resetStats();
                    this.resetMeasurement();
                }
            } else {
                this.applyGainAndMeasure(measurementInput, output, channels, sampleRate, outputMode, settled);
            }

        }
    }

    @Override
    protected void onFlush() {
        this.activeSettings = null;
        this.activeChain = null;
        this.pendingChain = null;
        this.transitionFrames = 0;
        this.transitionProgress = 0;
        this.gain = usesRawInput(mode) ? 1.0 : settings.linearGain;
        this.limiterGain = 1.0;
        this.outputGain = 1.0;
        this.resetMeasurement();
        this.resetStats();
    }

    @Override
    protected void onReset() {
        this.onFlush();
        this.lastGeneration = -1;
    }

    static {
        // Must run before anything reads settings, which always starts as this identity-compared
        // default.
        DEFAULT_SETTINGS = new Settings(false, new double[0], 0.0, false, false, 0.0, 0.0, 0.0, 0.0);
        settings = DEFAULT_SETTINGS;
        mode = LoudnessProcessor.OutputMode.OFF;
    }

    /**
     * OFF plays processed audio, RAW plays unprocessed audio, MATCH_EFFECT plays processed audio
     * lowered to raw loudness, and MATCH_RAW plays raw audio lowered to processed loudness.
     */
    private static enum OutputMode {
        OFF,
        RAW,
        MATCH_EFFECT,
        MATCH_RAW
    }

    /**
     * Two feedback delay taps per channel, at 23 ms and 37 ms, mixed in at width × 0.18. Example:
     * at 48000 Hz the taps are 1104 and 1776 samples long.
     */
    private static final class DelayLine {
        final double[][][] buffers;
        /**
         * Shared by all channels and advanced once per frame.
         */
        final int[] indices = new int[2];
        /**
         * Per-channel, per-tap one-pole low-pass (factor 0.35) of the signal being fed back.
         */
        final double[][] weights;
        final double mix;

        DelayLine(int sampleRate, int channels, double width) {
            this.buffers = new double[channels][2][];
            this.weights = new double[channels][2];
            this.mix = width * 0.18;

            for (int channel = 0; channel < channels; ++channel) {
                this.buffers[channel][0] = new double[Math.max(1, (int) Math.round(0.023 * sampleRate))];
                this.buffers[channel][1] = new double[Math.max(1, (int) Math.round(0.037 * sampleRate))];
            }

        }

        /**
         * For each tap, reads the oldest sample and writes the input plus 0.42 × the low-passed
         * feedback in its place. Half of the tap sum, times mix, is added to the channel. Example:
         * at width 1 each tap adds 0.09 of its output.
         */
        void process(double[] samples) {
            for (int channel = 0; channel < samples.length; ++channel) {
                double delayed = 0.0;

                for (int tap = 0; tap < 2; ++tap) {
                    double tapValue = this.buffers[channel][tap][this.indices[tap]];
                    this.weights[channel][tap] += (tapValue - this.weights[channel][tap]) * 0.35;
                    this.buffers[channel][tap][this.indices[tap]] = samples[channel] + this.weights[channel][tap] * 0.42;
                    delayed += tapValue;
                }

                samples[channel] += delayed * this.mix * 0.5;
            }

            for (int tap = 0; tap < 2; ++tap) {
                // Wraps using channel 0's lengths; every channel has the same lengths.
                this.indices[tap] = (this.indices[tap] + 1) % this.buffers[0][tap].length;
            }

        }

        void reset() {
            Arrays.fill(this.indices, 0);

            for (int channel = 0; channel < this.buffers.length; ++channel) {
                Arrays.fill(this.weights[channel], 0.0);

                for (double[] buffer : this.buffers[channel]) {
                    Arrays.fill(buffer, 0.0);
                }
            }

        }
    }

    /**
     * Detects the 73 Hz band-pass component and compares an 8 ms and a 58 ms follower of its peak.
     * It adds more of that component on rises (up to 0.32) and on decays (up to 0.39), scaled by
     * level and capped by the ceiling.
     */
    private static final class EnvelopeShaper {
        private final Biquad detector;
        private final double[] filtered;
        private final double attack;
        private final double release;
        private final double gainSmoothing;
        private double peakSmoothed;
        private double rmsSmoothed;
        private double gainSmoothed;

        EnvelopeShaper(int sampleRate, int channels) {
            this.detector = new Biquad(5, 73.0, 0.0, 1.22, sampleRate, channels);
            this.filtered = new double[channels];
            this.attack = LoudnessProcessor.smoothingCoefficient(sampleRate, 0.008);
            this.release = LoudnessProcessor.smoothingCoefficient(sampleRate, 0.058);
            this.gainSmoothing = LoudnessProcessor.smoothingCoefficient(sampleRate, 0.009);
        }

        void apply(double[] samples, double ceiling) {
            double peak = 0.0;

            for (int channel = 0; channel < samples.length; ++channel) {
                this.filtered[channel] = this.detector.filter(samples[channel], channel);
                peak = Math.max(peak, Math.abs(this.filtered[channel]));
            }

            this.peakSmoothed += (peak - this.peakSmoothed) * this.attack;
            this.rmsSmoothed += (peak - this.rmsSmoothed) * this.release;
            // The +128 keeps the ratio small near silence. Contrast is positive when the fast
            // follower is above the slow one.
            double contrast = (this.peakSmoothed - this.rmsSmoothed) / (Math.max(this.peakSmoothed, this.rmsSmoothed) + 128.0);
            // Example: contrast 0.3 gives (0.23 × 1.7) × 0.32, about 0.125.
            double rising = Math.min(1.0, Math.max(0.0, contrast - 0.07) * 1.7) * 0.32;
            double falling = Math.min(1.0, Math.max(0.0, -contrast - 0.07) * 2.8) * 0.39;
            // Weight is 0 at a smoothed peak of 40 or below and reaches 1 at 490.
            double levelWeight = Math.min(1.0, Math.max(0.0, this.peakSmoothed - 40.0) / 450.0);
            this.gainSmoothed += ((rising + falling) * levelWeight - this.gainSmoothed) * this.gainSmoothing;
            double amount = this.gainSmoothed;

            // Keep the added component from pushing any channel past the ceiling
            for (int channel = 0; channel < samples.length; ++channel) {
                double component = this.filtered[channel];
                if (component != 0.0) {
                    // Example: sample 30000, component 1000 and ceiling 30934 leave room of 934,
                    // so amount is at most 0.934.
                    amount = Math.min(amount, Math.max(0.0, ceiling - Math.copySign(1.0, component) * samples[channel]) / Math.abs(component));
                }
            }

            for (int channel = 0; channel < samples.length; ++channel) {
                samples[channel] += this.filtered[channel] * amount;
            }

        }

        /**
         * Clearing the detector state arrays stops an old transient from echoing into the new
         * envelope.
         */
        void reset() {
            this.gainSmoothed = 0.0;
            this.rmsSmoothed = 0.0;
            this.peakSmoothed = 0.0;
            Arrays.fill(this.detector.state1, 0.0);
            Arrays.fill(this.detector.state2, 0.0);
        }
    }

    /**
     * A second-order filter with coefficients normalised by d0 and separate state for each
     * channel, so one instance serves every channel of a frame.
     */
    private static final class Biquad {
        final double b0;
        final double b1;
        final double b2;
        final double a1;
        final double a2;
        final double[] state1;
        final double[] state2;

        /**
         * Types: 0 peaking, 1 low shelf, 2 high shelf, 3 high-pass, 4 low-pass, 5 band-pass.
         */
        Biquad(int type, double frequency, double gainDb, double q, int sampleRate, int channels) {
            double omega = Math.PI * 2.0 * frequency / sampleRate;
            // The square root of the linear gain, as peaking and shelving designs use. Example: +6
            // dB gives about 1.41.
            double amplitude = Math.pow(10.0, gainDb / 40.0);
            double cos = Math.cos(omega);
            double sin = Math.sin(omega);
            double alpha = sin / (q * 2.0);
            double n0;
            double n1;
            double n2;
            double d0;
            double d1;
            double d2;
            if (type != 1 && type != 2) {
                if (type == 0) {
                    double alphaTimesA = alpha * amplitude;
                    double alphaOverA = alpha / amplitude;
                    n0 = alphaTimesA + 1.0;
                    n1 = -2.0 * cos;
                    n2 = 1.0 - alphaTimesA;
                    d0 = alphaOverA + 1.0;
                    d1 = n1;
                    d2 = 1.0 - alphaOverA;
                } else {
                    d0 = alpha + 1.0;
                    d1 = -2.0 * cos;
                    d2 = 1.0 - alpha;
                    if (type == 5) {
                        n0 = alpha;
                        n1 = 0.0;
                        n2 = -alpha;
                    } else if (type == 3) {
                        double onePlusCos = cos + 1.0;
                        n0 = onePlusCos / 2.0;
                        n1 = -onePlusCos;
                        n2 = n0;
                    } else {
                        n1 = 1.0 - cos;
                        n0 = n1 / 2.0;
                        n2 = n0;
                    }
                }
            } else {
                double ampPlusOne = amplitude + 1.0;
                double ampMinusOne = amplitude - 1.0;
                double twoAmp = amplitude * 2.0;
                // Shelves do not use q; the slope is fixed by the gain alone.
                double shelfAlpha = sin * Math.sqrt(twoAmp);
                double minusCos = ampMinusOne * cos;
                double plusCos = cos * ampPlusOne;
                if (type == 1) {
                    double numeratorBase = ampPlusOne - minusCos;
                    double denominatorBase = ampPlusOne + minusCos;
                    n0 = (numeratorBase + shelfAlpha) * amplitude;
                    n1 = twoAmp * (ampMinusOne - plusCos);
                    n2 = amplitude * (numeratorBase - shelfAlpha);
                    d0 = denominatorBase + shelfAlpha;
                    d1 = (ampMinusOne + plusCos) * -2.0;
                    d2 = denominatorBase - shelfAlpha;
                } else {
                    double numeratorBase = ampPlusOne + minusCos;
                    double denominatorBase = ampPlusOne - minusCos;
                    n0 = (numeratorBase + shelfAlpha) * amplitude;
                    n1 = -2.0 * amplitude * (ampMinusOne + plusCos);
                    n2 = amplitude * (numeratorBase - shelfAlpha);
                    d0 = denominatorBase + shelfAlpha;
                    d1 = (ampMinusOne - plusCos) * 2.0;
                    d2 = denominatorBase - shelfAlpha;
                }
            }

            // Normalising by d0 lets filter() skip the leading denominator term.
            this.b0 = n0 / d0;
            this.b1 = n1 / d0;
            this.b2 = n2 / d0;
            this.a1 = d1 / d0;
            this.a2 = d2 / d0;
            this.state1 = new double[channels];
            this.state2 = new double[channels];
        }

        /**
         * Transposed direct form II: each output uses the current input plus two state values
         * built from earlier inputs and outputs of this channel.
         */
        double filter(double input, int channel) {
            double output = this.b0 * input + this.state1[channel];
            this.state1[channel] = this.b1 * input - this.a1 * output + this.state2[channel];
            this.state2[channel] = this.b2 * input - this.a2 * output;
            return output;
        }
    }

    private static final class FilterChain {
        final Biquad[] bands;
        final EnvelopeShaper shaper;
        final Biquad sideFilter;
        final DelayLine delay;
        final boolean active;
        final double widening;
        final double balance;

        FilterChain(Biquad[] bands, EnvelopeShaper shaper, boolean active, Biquad sideFilter, double widening, double balance, DelayLine delay) {
            this.bands = bands;
            this.shaper = shaper;
            this.active = active;
            this.sideFilter = sideFilter;
            this.widening = widening;
            this.balance = balance;
            this.delay = delay;
        }

        /**
         * Preset bands (seven peaking bands and a high shelf at 10500 Hz) are used only with
         * parametricEq, and compressThreshold shapes them. Example: a threshold of 1 puts the 245
         * Hz band at -4.1 dB. User bands follow the preset bands. Returns null when the chain
         * would do nothing.
         */
        static FilterChain build(Settings source, int sampleRate, int channels) {
            double[] userBands = source.parametricEq ? source.eqBands : LoudnessProcessor.defaultSettings().eqBands;
            double[] presetBands = source.parametricEq ? new double[]{0.0, 63.0, 0.65, 1.05, 0.0, 135.0, -0.65, 1.15, 0.0, 245.0, -2.1 - 2.0 * source.compressThreshold, 0.85, 0.0, 500.0, -0.55 - 0.4 * source.compressThreshold, 0.95, 0.0, 1700.0, 0.55 + 0.75 * source.compressThreshold, 0.85, 0.0, 4050.0, -1.25, 0.85, 0.0, 7100.0, -0.8, 1.1, 2.0, 10500.0, 0.7 + source.compressThreshold * 0.35, 1.0} : LoudnessProcessor.defaultSettings().eqBands;
            Biquad[] filters = new Biquad[(presetBands.length + userBands.length) / 4];
            int count = fillBands(filters, 0, presetBands, sampleRate, channels);
            count = fillBands(filters, count, userBands, sampleRate, channels);
            if (count == 0 && source.gainDb == 0.0 && !source.normalize && !source.compress) {
                return null;
            } else {
                // fillBands can skip flat or too-high bands, so the array is trimmed to the count
                // kept.
                Biquad[] usedFilters = Arrays.copyOf(filters, count);
                EnvelopeShaper shaper = source.compress ? new EnvelopeShaper(sampleRate, channels) : null;
                // False only when the chain does nothing but envelope shaping, which lets
                // processFrames use full scale as the ceiling.
                boolean active = count != 0 || source.gainDb != 0.0 || source.normalize;
                // A 240 Hz high-pass on the mono side signal, used only for stereo.
                Biquad sideFilter = source.parametricEq && channels == 2 && source.compressRatio > 0.0 ? new Biquad(3, 240.0, 0.0, 0.707, sampleRate, 1) : null;
                double widening = source.compressRatio * 0.32;
                double balance = source.parametricEq ? source.balance : 0.0;
                DelayLine delay = source.parametricEq && source.width > 0.0 && channels <= 2 ? new DelayLine(sampleRate, channels, source.width) : null;
                return new FilterChain(usedFilters, shaper, active, sideFilter, widening, balance, delay);
            }
        }

        /**
         * Order per frame: EQ bands on each channel, envelope shaping, side widening, delay, then
         * balance.
         */
        void process(double[] input, double[] output, double ceiling) {
            for (int channel = 0; channel < input.length; ++channel) {
                double sample = input[channel];

                for (Biquad band : this.bands) {
                    sample = band.filter(sample, channel);
                }

                output[channel] = sample;
            }

            if (this.shaper != null) {
                this.shaper.apply(output, ceiling);
            }

            if (this.sideFilter != null) {
                // Widen the high-passed side signal without exceeding the ceiling on either channel
                double side = this.sideFilter.filter((output[0] - output[1]) * 0.5, 0) * this.widening;
                double sign = Math.copySign(1.0, side);
                // Room left for raising channel 0 and lowering channel 1 in the direction of side.
                // Example: ceiling 30934, output[0] 30000 and positive side leave 934.
                double room = Math.min(ceiling - output[0] * sign, ceiling + output[1] * sign);
                double applied = sign * Math.min(Math.abs(side), Math.max(0.0, room));
                output[0] += applied;
                output[1] -= applied;
            }

            if (this.delay != null) {
                this.delay.process(output);
            }

            if (this.balance != 0.0 && output.length == 2) {
                // Positive balance lowers channel 0, negative lowers channel 1. Example: 0.25
                // scales channel 0 by 0.75.
                output[0] *= 1.0 - Math.max(0.0, this.balance);
                output[1] *= 1.0 + Math.min(0.0, this.balance);
            }

        }
    }

    public static final class Snapshot {
        /**
         * Creation time, which getSnapshot uses for its 1.5 s staleness check.
         */
        final long timestamp = System.nanoTime();
        public final double[] values;

        Snapshot(double... values) {
            this.values = values;
        }
    }

    /**
     * Immutable and compared by reference. linearGain is computed once so the audio loop avoids
     * calling pow.
     */
    private static final class Settings {
        final boolean parametricEq;
        final double[] eqBands;
        final double gainDb;
        final double linearGain;
        final boolean normalize;
        final boolean compress;
        final double compressThreshold;
        final double compressRatio;
        final double balance;
        final double width;

        Settings(boolean parametricEq, double[] eqBands, double gainDb, boolean normalize, boolean compress, double compressThreshold, double compressRatio, double balance, double width) {
            this.parametricEq = parametricEq;
            this.eqBands = eqBands;
            this.gainDb = gainDb;
            this.linearGain = Math.pow(10.0, gainDb / 20.0);
            this.normalize = normalize;
            this.compress = compress;
            this.compressThreshold = compressThreshold;
            this.compressRatio = compressRatio;
            this.balance = balance;
            this.width = width;
        }
    }
}
