/* Tests of Ogg Opus decoding on a 1 s, 1 kHz mono tone (half scale) made once with sox and opusenc. */
package dev.fugu.jukebox.core.dsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class OggOpusDecoderTest {

    private static byte[] tone() throws IOException {
        try (InputStream in = OggOpusDecoderTest.class.getResourceAsStream("/tone-1khz-1s.opus")) {
            return in.readAllBytes();
        }
    }

    @Test
    void decodesMonoToneToStereo48k() throws IOException {
        byte[] ogg = tone();
        try (OggOpusDecoder d = new OggOpusDecoder(new ByteArrayInputStream(ogg))) {
            float[] first = d.decodeNextFrame();
            assertEquals(1, d.getSourceChannels());
            assertEquals(312, d.getPreSkip());
            assertEquals(0.0, d.getOutputGainDb());
            assertEquals(2 * (960 - 312), first.length); // 20 ms packets, pre-skip trimmed from the first
        }
        float[] pcm = OggOpusDecoder.decodeAll(ogg);
        int frames = pcm.length / 2;
        assertTrue(frames >= 48_000 && frames < 49_000, "frames " + frames);
        float peak = 0f;
        int crossings = 0;
        for (int i = 0; i < frames; i++) {
            assertEquals(pcm[2 * i], pcm[2 * i + 1]);
            if (i >= 4800 && i < 43_200) {
                peak = Math.max(peak, Math.abs(pcm[2 * i]));
                if (pcm[2 * i - 2] < 0f != pcm[2 * i] < 0f) crossings++;
            }
        }
        assertEquals(0.5f, peak, 0.15f);
        assertEquals(1600, crossings, 40); // 0.8 s of 1 kHz crosses zero twice per cycle
    }

    @Test
    void rejectsStreamsWithoutOpusHeadAndEndsOnEmptyInput() throws IOException {
        byte[] ogg = tone();
        ogg[28] = 'X'; // first packet starts after the 27-byte page header and 1-entry segment table
        assertThrows(IOException.class, () -> OggOpusDecoder.decodeAll(ogg));
        assertEquals(0, OggOpusDecoder.decodeAll(new byte[0]).length);
    }
}
