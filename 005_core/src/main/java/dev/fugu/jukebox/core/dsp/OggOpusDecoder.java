/*
 * Decodes an Ogg Opus byte stream into interleaved stereo 48 kHz float samples, one packet per
 * call. decodeNextFrame pulls packets from nextPacket, which reads Ogg pages and splits them into
 * a queue. The first packet must be OpusHead, which sets channels, pre-skip, gain and the
 * Concentus decoder; the second must be OpusTags. Each later packet is decoded to int16 in a
 * shared scratch buffer, trimmed by pre-skip, scaled, and copied to a new array. The queue,
 * assembly buffer and eof flag persist across calls, so calls must run one at a time; decodeAll
 * concatenates every frame.
 */
package dev.fugu.jukebox.core.dsp;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;

/**
 * Streaming Ogg Opus decoder that wraps the pure-Java Concentus Opus codec.
 * <p>
 * The wrapper handles the Ogg container framing (capture-pattern sync, segment table, packet
 * reassembly) by hand, then dispatches each Opus packet to Concentus. The decoder is
 * *streaming*: it yields one Opus packet (≤ 120 ms) of stereo 48 kHz float samples per
 * {@link #decodeNextFrame()} call.
 * <p>
 * The decoder honours the OpusHead output gain (Q7.8 dB).
 * <p>
 * <b>Thread-safety:</b> not thread safe — single producer per instance.
 */
public final class OggOpusDecoder implements AutoCloseable
{
	/** Concentus operates on 48 kHz output unconditionally; we surface that as the wrapper's API rate. */
	public static final int OUTPUT_SAMPLE_RATE = 48000;

	/** Output is always stereo; mono sources are duplicated to both channels. */
	public static final int OUTPUT_CHANNELS = 2;

	/**
	 * Largest legal Opus frame is 120 ms = 5760 samples per channel at 48 kHz. One scratch
	 * buffer of this size is reused across every {@link #decodeNextFrame()} call.
	 */
	private static final int MAX_OPUS_FRAME_SAMPLES = 5760;

	/** Upper bound for the assembled-packet buffer. */
	private static final int MAX_PACKET_BYTES = 65_536;

	private final InputStream input;
	/**
	 * Complete packets split out of pages already read, consumed oldest first; one page can yield
	 * several packets.
	 */
	private final Deque<byte[]> pendingPackets = new ArrayDeque<>();
	/**
	 * Holds a packet whose segments span more than one page until its terminating segment (length
	 * < 255) arrives.
	 */
	private final ByteArrayOutputStream packetAssembler = new ByteArrayOutputStream(1024);
	/**
	 * Interleaved int16 output of one decode call, sized for the largest frame on two channels;
	 * mono output fills only the first half.
	 */
	private final short[] pcmShortScratch = new short[MAX_OPUS_FRAME_SAMPLES * 2];

	// Codec state populated by parseOpusHead().
	private OpusDecoder opusDecoder;
	private int sourceChannels;
	private int preSkip;
	/**
	 * Counts down across packets as leading samples are dropped, while preSkip keeps the header
	 * value.
	 */
	private int remainingPreSkip;
	private double outputGainDb;
	private float outputGainLinear = 1.0f;

	/**
	 * parsedHead and parsedTags enforce the packet order: OpusHead, then OpusTags, then audio.
	 */
	private boolean parsedHead;
	private boolean parsedTags;
	private boolean eof;

	/**
	 * Build a streaming decoder. The {@link InputStream} is consumed lazily as
	 * {@link #decodeNextFrame()} is called.
	 */
	public OggOpusDecoder(final InputStream input)
	{
		this.input = Objects.requireNonNull(input, "input");
	}

	public int getSampleRate()
	{
		return OUTPUT_SAMPLE_RATE;
	}

	public int getSourceChannels()
	{
		return sourceChannels;
	}

	public int getPreSkip()
	{
		return preSkip;
	}

	public double getOutputGainDb()
	{
		return outputGainDb;
	}

	/**
	 * Returns the next decoded stereo 48 kHz interleaved float frame, or {@code null} at end of
	 * stream. Pre-skip trim and gain are already applied.
	 * <p>
	 * <b>Allocation:</b> one {@code float[]} per Opus packet (≤ 11520 floats = 45 KiB worst case).
	 */
	public float[] decodeNextFrame() throws IOException
	{
		while (true)
		{
			final byte[] packet = nextPacket();
			if (packet == null)
			{
				return null;
			}
			// The stream's first packet is always parsed as OpusHead; anything else throws, since
			// the decoder cannot be created without it.
			if (!parsedHead)
			{
				parseOpusHead(packet);
				parsedHead = true;
				continue;
			}
			if (!parsedTags)
			{
				// Only the signature of the comment packet is checked; its contents are never
				// read.
				if (!startsWithAscii(packet, "OpusTags"))
				{
					throw new IOException("Expected OpusTags packet after OpusHead");
				}
				parsedTags = true;
				continue;
			}
			if (packet.length == 0)
			{
				continue;
			}
			// Concentus may reject malformed packets; skip them rather than failing the stream.
			final int samplesPerCh;
			try
			{
				// The frame-size argument is the per-channel maximum, and the return value counts
				// samples per channel, so a stereo packet fills 2 * samplesPerCh scratch entries.
				samplesPerCh = opusDecoder.decode(packet, 0, packet.length, pcmShortScratch, 0, MAX_OPUS_FRAME_SAMPLES, false);
			}
			catch (final OpusException ignored)
			{
				continue;
			}
			if (samplesPerCh <= 0)
			{
				continue;
			}

			// Apply pre-skip: drop leading samples; packets consumed entirely by pre-skip
			// emit nothing and the loop moves on.
			final int startSample;
			if (remainingPreSkip > 0)
			{
				// Example: with pre-skip 312, a 960-sample packet drops 312 and emits 648 frames
				// (1296 floats); with pre-skip 1000, the first 960-sample packet is dropped
				// entirely and 40 samples remain to skip from the next.
				final int skip = Math.min(remainingPreSkip, samplesPerCh);
				remainingPreSkip -= skip;
				startSample = skip;
				if (startSample >= samplesPerCh)
				{
					continue;
				}
			}
			else
			{
				startSample = 0;
			}

			final int emitFrames = samplesPerCh - startSample;
			final float[] stereoOut = new float[emitFrames * OUTPUT_CHANNELS];
			// Dividing by 32768 maps int16 into [-1, 1), and the header gain is folded in; 16384
			// at gain 1.0 gives 0.5. Results are clamped, so a positive gain can saturate at ±1.0.
			final float scale = (1.0f / 32768.0f) * outputGainLinear;
			if (sourceChannels == 1)
			{
				// Mono → stereo: duplicate the mono sample to L/R.
				for (int i = 0; i < emitFrames; i++)
				{
					final float s = clampFinite(pcmShortScratch[startSample + i] * scale);
					stereoOut[i * 2] = s;
					stereoOut[(i * 2) + 1] = s;
				}
			}
			else
			{
				for (int i = 0; i < emitFrames; i++)
				{
					final int srcIdx = (startSample + i) * 2;
					stereoOut[i * 2] = clampFinite(pcmShortScratch[srcIdx] * scale);
					stereoOut[(i * 2) + 1] = clampFinite(pcmShortScratch[srcIdx + 1] * scale);
				}
			}
			return stereoOut;
		}
	}

	/**
	 * Convenience helper that decodes everything in {@code oggBytes} and returns one big
	 * stereo 48 kHz interleaved float array. Use {@link #decodeNextFrame()} for streaming.
	 */
	public static float[] decodeAll(final byte[] oggBytes) throws IOException
	{
		Objects.requireNonNull(oggBytes, "oggBytes");
		try (OggOpusDecoder decoder = new OggOpusDecoder(new ByteArrayInputStream(oggBytes)))
		{
			return decodeAll(decoder);
		}
	}

	public static float[] decodeAll(final InputStream input) throws IOException
	{
		try (OggOpusDecoder decoder = new OggOpusDecoder(input))
		{
			return decodeAll(decoder);
		}
	}

	private static float[] decodeAll(final OggOpusDecoder decoder) throws IOException
	{
		// Start with a small accumulator; it doubles when it needs to grow.
		float[] acc = new float[16384];
		int count = 0;
		float[] frame;
		while ((frame = decoder.decodeNextFrame()) != null)
		{
			if (count + frame.length > acc.length)
			{
				// Grows to at least double, or to exactly the needed size if that is larger; for
				// example count 16000 plus a 1920-float frame exceeds 16384, so the buffer grows
				// to 32768.
				acc = Arrays.copyOf(acc, Math.max(acc.length * 2, count + frame.length));
			}
			System.arraycopy(frame, 0, acc, count, frame.length);
			count += frame.length;
		}
		return Arrays.copyOf(acc, count);
	}

	@Override
	public void close() throws IOException
	{
		// With eof set and the queue cleared, later decodeNextFrame calls return null without
		// touching the closed stream.
		eof = true;
		pendingPackets.clear();
		input.close();
	}

	// === OpusHead -------------------------------------------------------

	private void parseOpusHead(final byte[] packet) throws IOException
	{
		if (packet.length < 19 || !startsWithAscii(packet, "OpusHead"))
		{
			throw new IOException("Invalid OpusHead header");
		}
		final int version = packet[8] & 0xFF;
		// Only the high nibble is tested, so any minor version under major version 0 is accepted.
		if ((version & 0xF0) != 0)
		{
			throw new IOException("Unsupported OpusHead major version: " + version);
		}
		final int channels = packet[9] & 0xFF;
		if (channels < 1 || channels > 2)
		{
			throw new IOException("Unsupported Opus channel count (only mono/stereo supported): " + channels);
		}
		final int mappingFamily = packet[18] & 0xFF;
		if (mappingFamily != 0)
		{
			throw new IOException("Unsupported Opus channel mapping family: " + mappingFamily);
		}
		this.sourceChannels = channels;
		// Little-endian 16-bit count of 48 kHz samples to drop at the start of output.
		this.preSkip = (packet[10] & 0xFF) | ((packet[11] & 0xFF) << 8);
		this.remainingPreSkip = preSkip;
		// Output gain is signed Q7.8 in dB — we apply it as a linear scale on the int16 → float
		// conversion.
		final short gainQ78 = (short) ((packet[16] & 0xFF) | ((packet[17] & 0xFF) << 8));
		// The short cast keeps the sign: bytes 0x00, 0x01 give 256, i.e. +1.0 dB and a linear
		// factor of about 1.122, while 0x00, 0xFF give -256, i.e. -1.0 dB.
		this.outputGainDb = gainQ78 / 256.0;
		this.outputGainLinear = (float) Math.pow(10.0, outputGainDb / 20.0);
		try
		{
			this.opusDecoder = new OpusDecoder(OUTPUT_SAMPLE_RATE, channels);
		}
		catch (final OpusException e)
		{
			throw new IOException("Failed to initialize Concentus OpusDecoder", e);
		}
	}

	// === Hand-rolled Ogg page parser ------------------------------------
	//
	// Ogg pages start with the four-byte capture pattern "OggS", followed by 23 more header
	// bytes (version, type, granule, serial, sequence, checksum, segment count), then
	// {segCount} segment-length bytes, then the segment payload. A packet is the concatenation
	// of segments up to and including the first segment whose length is < 255. Multi-segment
	// packets are carried across page boundaries; we accumulate in packetAssembler until the
	// terminator arrives.
	//
	// The granule position is ignored; the pre-skip handling covers the warm-up window.

	private byte[] nextPacket() throws IOException
	{
		// Reads pages until at least one packet is queued; a page that only continues a packet
		// yields nothing, so another page is read.
		while (pendingPackets.isEmpty())
		{
			if (eof)
			{
				return null;
			}
			if (!readNextOggPage())
			{
				eof = true;
				return null;
			}
		}
		return pendingPackets.pollFirst();
	}

	private boolean readNextOggPage() throws IOException
	{
		// Sync to "OggS" capture pattern, tolerating stray bytes between pages.
		if (!syncToOggCapture())
		{
			return false;
		}
		// The header bytes after the capture pattern: index 0 is the version, 1 the header type,
		// and 22 the segment count.
		final byte[] headerRest = new byte[23];
		if (!readFully(input, headerRest, 0, headerRest.length))
		{
			return false;
		}
		final int version = headerRest[0] & 0xFF;
		if (version != 0)
		{
			// Unsupported page version: drop any partial packet and resync on the next page.
			packetAssembler.reset();
			// Only the header was consumed, so the next sync scans through this page's segment
			// table and body in search of the next capture pattern.
			return true;
		}
		final int headerType = headerRest[1] & 0xFF;
		// Bit 0 of the header type marks a page whose first segment continues the previous page's
		// packet.
		final boolean continued = (headerType & 0x01) != 0;
		final int segmentCount = headerRest[22] & 0xFF;
		final byte[] segmentTable = new byte[segmentCount];
		if (!readFully(input, segmentTable, 0, segmentCount))
		{
			return false;
		}
		int bodySize = 0;
		for (int i = 0; i < segmentCount; i++)
		{
			bodySize += segmentTable[i] & 0xFF;
		}
		final byte[] body = new byte[bodySize];
		if (!readFully(input, body, 0, bodySize))
		{
			return false;
		}

		// A page that is not a continuation discards any partially-assembled packet.
		if (!continued && packetAssembler.size() > 0)
		{
			packetAssembler.reset();
		}

		int offset = 0;
		for (int i = 0; i < segmentCount; i++)
		{
			final int segLen = segmentTable[i] & 0xFF;
			// A segment that would push the packet past MAX_PACKET_BYTES discards the partial
			// packet and skips its bytes; the offset still advances, so later segments stay
			// aligned.
			if (packetAssembler.size() + segLen > MAX_PACKET_BYTES)
			{
				packetAssembler.reset();
				offset += segLen;
				continue;
			}
			if (segLen > 0)
			{
				packetAssembler.write(body, offset, segLen);
				offset += segLen;
			}
			// Lacing rule: example lengths 255, 255, 10 form one 520-byte packet, and 255 followed
			// by 0 forms a 255-byte packet. A 255 as the page's last segment leaves the packet in
			// the assembler for the next page.
			if (segLen < 255)
			{
				// Packet boundary — finalize.
				pendingPackets.addLast(packetAssembler.toByteArray());
				packetAssembler.reset();
			}
		}
		return true;
	}

	/** Scan forward byte-by-byte until we see "OggS". Returns {@code false} on EOF. */
	private boolean syncToOggCapture() throws IOException
	{
		// state counts how many capture-pattern bytes have matched; an 'O' always restarts at 1,
		// so input such as "OOggS" still syncs.
		int state = 0;
		while (true)
		{
			final int b = input.read();
			if (b == -1)
			{
				return false;
			}
			switch (state)
			{
				case 0 -> state = (b == 'O') ? 1 : 0;
				case 1 -> state = (b == 'g') ? 2 : (b == 'O') ? 1 : 0;
				case 2 -> state = (b == 'g') ? 3 : (b == 'O') ? 1 : 0;
				case 3 -> {
					if (b == 'S')
					{
						return true;
					}
					state = (b == 'O') ? 1 : 0;
				}
				default -> state = 0;
			}
		}
	}

	private static boolean readFully(final InputStream in, final byte[] buf, final int off, final int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			// read may return fewer bytes than requested, so the loop repeats until len bytes
			// arrive; end of stream before that returns false, and the caller treats the page as
			// absent.
			final int n = in.read(buf, off + total, len - total);
			if (n == -1)
			{
				return false;
			}
			total += n;
		}
		return true;
	}

	private static boolean startsWithAscii(final byte[] data, final String ascii)
	{
		if (data.length < ascii.length())
		{
			return false;
		}
		for (int i = 0; i < ascii.length(); i++)
		{
			if ((data[i] & 0xFF) != ascii.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces NaN or infinity with silence and limits samples to [-1.0, 1.0].
	 */
	private static float clampFinite(final float v)
	{
		if (!Float.isFinite(v))
		{
			return 0.0f;
		}
		if (v > 1.0f)
		{
			return 1.0f;
		}
		if (v < -1.0f)
		{
			return -1.0f;
		}
		return v;
	}
}
