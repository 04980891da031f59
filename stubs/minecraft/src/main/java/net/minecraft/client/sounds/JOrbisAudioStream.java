/*
 * Stand-in for the game's JOrbisAudioStream (Minecraft and Fabric are not served): decodes Ogg Vorbis through jorbis.
 */
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AutoCloseable {
    private static final int READ_SIZE = 8192;

    private final InputStream input;
    private final SyncState syncState = new SyncState();
    private final StreamState streamState = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private final DspState dspState = new DspState();
    private final Block block = new Block(dspState);
    private final float[][][] pcmHolder = new float[1][][];
    private final int[] pcmIndex;
    private final AudioFormat format;
    private boolean streamStarted;
    private long framesOut;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        syncState.init();
        info.init();
        comment.init();
        // The three Vorbis headers come first: identification, comment, setup.
        for (int i = 0; i < 3; i++) {
            if (!nextPacket()) throw new IOException("Not an Ogg Vorbis stream: ended before header " + (i + 1));
            if (info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("Not an Ogg Vorbis stream: bad header " + (i + 1));
            }
        }
        dspState.synthesis_init(info);
        block.init(dspState);
        pcmIndex = new int[info.channels];
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    public AudioFormat getFormat() {
        return format;
    }

    /** Decodes the next packet and hands its samples, interleaved by channel, to output; false once the stream has ended. */
    public boolean readChunk(FloatConsumer output) throws IOException {
        if (!nextPacket()) return false;
        if (block.synthesis(packet) == 0) dspState.synthesis_blockin(block);
        // The last packet's granule position is the stream's length: the decoded padding past it is dropped.
        long end = packet.e_o_s != 0 && packet.granulepos >= 0 ? packet.granulepos : Long.MAX_VALUE;
        int frames;
        while ((frames = dspState.synthesis_pcmout(pcmHolder, pcmIndex)) > 0) {
            float[][] pcm = pcmHolder[0];
            int keep = (int) Math.max(0, Math.min(frames, end - framesOut));
            for (int f = 0; f < keep; f++) {
                for (int ch = 0; ch < info.channels; ch++) {
                    float sample = pcm[ch][pcmIndex[ch] + f];
                    output.accept(Math.max(-1f, Math.min(1f, sample)));
                }
            }
            framesOut += keep;
            dspState.synthesis_read(frames);
        }
        return true;
    }

    /** Fetches the next packet of the logical stream into packet, reading pages as needed; false at the end of input. */
    private boolean nextPacket() throws IOException {
        while (true) {
            int result = streamStarted ? streamState.packetout(packet) : 0;
            if (result == 1) return true;
            if (result < 0) continue; // a gap in the data: skip to the next packet
            result = syncState.pageout(page);
            if (result == 1) {
                if (!streamStarted) {
                    streamState.init(page.serialno());
                    streamStarted = true;
                }
                streamState.pagein(page);
            } else if (result == 0) {
                int offset = syncState.buffer(READ_SIZE);
                int read = input.read(syncState.data, offset, READ_SIZE);
                if (read < 0) return false;
                syncState.wrote(read);
            }
        }
    }

    @Override
    public void close() throws IOException {
        block.clear();
        dspState.clear();
        info.clear();
        streamState.clear();
        syncState.clear();
        input.close();
    }
}
