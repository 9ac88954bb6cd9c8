/*
 * Checks the two loudness stages on made-up PCM. A 440 Hz sine is built in 16-bit blocks and
 * pushed through a processor set up for 48 kHz, and the peak of the last output block is checked
 * against bounds. LoudnessNormalizer and LoudnessProcessor keep their settings in static state
 * shared by all tests, so each test sets what it needs first and reset turns everything off
 * afterwards.
 */
package com.obdanor.trackplayer.service;

import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoudnessTest {
    private static ByteBuffer sine(int frames, int channels, double amplitude) {
        // Each sample takes two bytes per channel, in little-endian order as 16-bit PCM expects.
        // For example, 4800 stereo frames take 19200 bytes, a tenth of a second at 48 kHz.
        ByteBuffer block = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short value = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / 48000.0));
            // The same sample goes to every channel, so each frame holds identical interleaved
            // channel values.
            for (int c = 0; c < channels; c++) block.putShort(value);
        }
        // flip sets the limit to the bytes written and the position back to zero, so the processor
        // reads the whole block.
        block.flip();
        return block;
    }

    /** Runs blocks through the processor and returns the peak of the last output block. */
    private static int lastPeak(BaseAudioProcessor processor, int channels, double amplitude, int blocks) throws Exception {
        processor.configure(new AudioProcessor.AudioFormat(48000, channels, C.ENCODING_PCM_16BIT));
        // In a BaseAudioProcessor, configure only records the format, and flush makes it active
        // and clears state from any earlier run.
        processor.flush();
        int peak = 0;
        for (int block = 0; block < blocks; block++) {
            processor.queueInput(sine(4800, channels, amplitude));
            ByteBuffer output = processor.getOutput().order(ByteOrder.LITTLE_ENDIAN);
            // The peak is reset for each block, so only the last block counts. The earlier blocks
            // just give an adaptive gain time to settle.
            peak = 0;
            while (output.remaining() >= 2) peak = Math.max(peak, Math.abs(output.getShort()));
        }
        return peak;
    }

    @After
    public void reset() {
        LoudnessNormalizer.setEnabled(false);
        LoudnessProcessor.updateSettings(false, new double[0], 0, false, false, 0, 0);
    }

    @Test
    public void normalizerRaisesAQuietBlockWithoutClipping() throws Exception {
        LoudnessNormalizer.setEnabled(true);
        // RMS of 1000 / sqrt(2) is about 0.02 of full scale, far under the 0.126 target; the gain
        // rises slowly and never past 2.
        int quiet = lastPeak(new LoudnessNormalizer(), 1, 1000, 20);
        assertTrue("raised: " + quiet, quiet > 1200 && quiet <= 2000);
        // A new normalizer takes input close to full scale, to check that raising the gain never
        // pushes output past the ceiling.
        int loud = lastPeak(new LoudnessNormalizer(), 1, 32000, 5);
        assertTrue("under full scale: " + loud, loud <= Math.round(0.98 * 32768));
    }

    @Test
    public void processorLimiterKeepsBoostedPeaksUnderItsCeiling() throws Exception {
        LoudnessProcessor.setMode(false, false);
        LoudnessProcessor.updateSettings(false, new double[0], 6.0, false, false, 0, 0);
        int peak = lastPeak(new LoudnessProcessor(), 2, 30000, 10);
        // +6 dB would double 30000; the limiter holds it at 10^-0.025 * 32767, about 30934.
        assertTrue("limited: " + peak, peak > 25000 && peak <= 30934);
    }
}
