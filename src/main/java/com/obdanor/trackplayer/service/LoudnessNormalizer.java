package com.obdanor.trackplayer.service;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Automatic gain for 16-bit PCM: eases the output toward a target loudness
 * while keeping every sample of a block below full scale.
 */
public final class LoudnessNormalizer extends BaseAudioProcessor {
    /**
     * Written from any thread and read from the audio thread, so both flags are volatile;
     * processing runs only while enabled and not suspended.
     */
    private static volatile boolean enabled;
    private static volatile boolean suspended;
    /**
     * Gain applied at the end of the previous block; each new block ramps from it.
     */
    private double lastGain = 1;
    /**
     * Smoothed mean of squared samples, where full scale is 1.0.
     */
    private double meanPower;

    public static boolean isNormalizing() {
        return enabled && !suspended;
    }

    static void setSuspended(boolean value) {
        suspended = value;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    // Only 16-bit input is processed; any other format leaves the processor inactive.
    @Override protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat input) {
        return enabled && input.encoding == C.ENCODING_PCM_16BIT ? input : AudioProcessor.AudioFormat.NOT_SET;
    }

    @Override public void queueInput(ByteBuffer input) {
        int size = input.remaining();
        if (size == 0) return;
        // Little-endian so putShort writes 16-bit PCM samples in their usual byte order.
        ByteBuffer output = replaceOutputBuffer(size).order(ByteOrder.LITTLE_ENDIAN);
        // Inactive, or a single byte with no whole sample: the block is copied through unchanged.
        if (!isNormalizing() || size < 2) {
            output.put(input);
            ((Buffer) output).flip();
            return;
        }
        input.order(ByteOrder.LITTLE_ENDIAN);
        int start = input.position();
        int samples = size / 2;
        double power = 0;
        double peak = 0;
        // Absolute getShort does not move the position, so the second loop can still read the
        // block from the start.
        for (int i = 0; i < samples; i++) {
            // Scales a sample to [-1, 1) for the power and peak figures.
            double sample = input.getShort(start + i * 2) / 32768.0;
            power += sample * sample;
            peak = Math.max(peak, Math.abs(sample));
        }
        int divisions = Math.max(1, inputAudioFormat.channelCount);
        double duration = samples / (double) divisions;
        double elapsed = -(duration / Math.max(1, inputAudioFormat.sampleRate));
        // Smoothed mean power of the signal.
        double powerResponse = Math.exp(elapsed / 0.6);
        meanPower += (power / samples - meanPower) * (1 - powerResponse);
        // Aims at an RMS of 0.126. Example: meanPower 0.01 (RMS 0.1) gives 0.126 / 0.1 = 1.26. The
        // result is clamped to [0.25, 2]. Near silence keeps the last gain but never boosts above
        // 1.
        double target = meanPower < 0.000001
            ? Math.min(lastGain, 1)
            : Math.max(0.25, Math.min(2.0, 0.126 / Math.sqrt(meanPower)));
        // Gain drops quickly and rises slowly.
        double gainResponse = Math.exp(elapsed / (target < lastGain ? 0.25 : 3.0));
        double desiredGain = lastGain + (target - lastGain) * (1 - gainResponse);
        // Cap the gain so the loudest sample of this block cannot clip.
        double safeGain = peak > 0 ? 0.98 / peak : 2;
        double startGain = Math.min(lastGain, safeGain);
        double endGain = Math.min(desiredGain, safeGain);
        int rampFrames = Math.max(1, samples / divisions);
        // Ramp linearly from the previous gain to the new one across the block.
        for (int i = 0; i < samples; i++) {
            // Integer division gives all samples sharing an i / divisions index the same gain. The
            // ramp reaches 1 on the last index, so the block ends exactly at endGain.
            double ramp = Math.min(1, (i / divisions + 1.0) / rampFrames);
            double gain = startGain + ((endGain - startGain) * ramp);
            // Relative getShort moves the position, so the input counts as consumed.
            int value = (int) Math.round(input.getShort() * gain);
            // Clamping stops a boosted sample from wrapping around the 16-bit range.
            output.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        }
        // A trailing odd byte is passed on unscaled.
        if (input.hasRemaining()) output.put(input.get());
        lastGain = endGain;
        ((Buffer) output).flip();
    }

    /**
     * Both resets drop the loudness history so the next stream starts at unity gain.
     */
    @Override protected void onFlush() {
        meanPower = 0;
        lastGain = 1;
    }

    @Override protected void onReset() {
        meanPower = 0;
        lastGain = 1;
    }
}
