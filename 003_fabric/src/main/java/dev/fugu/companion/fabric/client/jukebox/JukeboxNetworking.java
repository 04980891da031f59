/*
 * Client side of a two-channel custom payload protocol. Outbound, each send method builds an
 * insertion-ordered field map for one operation and passes it to sendEnvelope. sendEnvelope
 * encodes the map with JukeboxProtocol.encodeEnvelope and sends it only when canSend allows.
 * Inbound, the codec reduces oversize bodies to an empty array. The receiver then drops empty
 * bodies and schedules JukeboxClientMod.onS2cBytes on the client thread. Sends made before
 * register, or while the channel is not available, are skipped by the canSend check.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.jukebox.core.protocol.JukeboxProtocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JukeboxNetworking {
	private static final Logger LOG = LoggerFactory.getLogger("fugu-jukebox");

	public static final Identifier S2C_CHANNEL = Identifier.fromNamespaceAndPath("fugu", "jb_s2c");
	public static final Identifier C2S_CHANNEL = Identifier.fromNamespaceAndPath("fugu", "jb_c2s");

	/**
	 * One cap applies to both codecs' decoders and to the S2C receiver. Any body above it decodes
	 * as an empty array.
	 */
	private static final int MAX_PAYLOAD_BYTES = 28672;
	private static volatile boolean registered;

	private JukeboxNetworking() {}

	/**
	 * Register the two custom payloads and wire the S2C receiver. Only the
	 * first call has any effect.
	 *
	 * <p>Both channels are declared explicitly:
	 * - {@code S2C_CHANNEL} for {@link S2cPayload}
	 * - {@code C2S_CHANNEL} for {@link C2sPayload}
	 *
	 * <p>Non-empty payloads of at most {@link #MAX_PAYLOAD_BYTES} are handed to
	 * {@link JukeboxClientMod#onS2cBytes} on the client thread.
	 */
	public static void register() {
		if (registered) return;
		registered = true;

		// Each payload type is registered only in its direction of travel, with its own codec.
		PayloadTypeRegistry.clientboundPlay().register(S2cPayload.TYPE, S2cPayload.STREAM_CODEC);
		PayloadTypeRegistry.serverboundPlay().register(C2sPayload.TYPE, C2sPayload.STREAM_CODEC);

		ClientPlayNetworking.registerGlobalReceiver(S2cPayload.TYPE, (payload, context) -> {
			byte[] data = payload.data();
			// A length of 0 covers a truly empty body and an oversize body emptied by
			// readBoundedRemainder. The upper check repeats the cap at the receiver.
			if (data.length == 0 || data.length > MAX_PAYLOAD_BYTES) return;
			// Hand the bytes over to the client thread.
			context.client().execute(() -> {
				JukeboxClientMod.onS2cBytes(context.client(), data);
			});
		});

		LOG.info("Jukebox channels registered: {}, {}", S2C_CHANNEL, C2S_CHANNEL);
	}

	/** Announces the client version and capabilities. */
	public static void sendHello() {
		// LinkedHashMap gives the encoder the fields in the order they were put.
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("clientVersion", "1");
		fields.put("capabilities", List.of("opus", "eq10", "viz16", "vanilla_disc_eq", "world_cover", "tab_viz"));
		sendEnvelope("HELLO", fields);
	}

	public static void sendInteractJukebox(String action, String world, int x, int y, int z) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", action);
		// A null world becomes an empty string, so the field is always present.
		fields.put("world", world == null ? "" : world);
		fields.put("x", x);
		fields.put("y", y);
		fields.put("z", z);
		sendEnvelope("INTERACT_JUKEBOX", fields);
	}

	public static void sendKeyAction(String action) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", action);
		sendEnvelope("KEY_ACTION", fields);
	}

	public static void sendIngestUrl(String url, boolean playlist, String instanceId) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("url", url);
		fields.put("playlist", playlist);
		// A null or blank instanceId is left out entirely rather than sent empty.
		if (instanceId != null && !instanceId.isBlank()) fields.put("instanceId", instanceId);
		sendEnvelope("INGEST_URL", fields);
	}

	public static void sendPlayTrack(String instanceId, String trackId) {
		Map<String, Object> fields = new LinkedHashMap<>();
		if (instanceId != null && !instanceId.isBlank()) fields.put("instanceId", instanceId);
		fields.put("trackId", trackId);
		sendEnvelope("PLAY_TRACK", fields);
	}

	public static void sendPlayAlbum(String instanceId, String albumId) {
		Map<String, Object> fields = new LinkedHashMap<>();
		if (instanceId != null && !instanceId.isBlank()) fields.put("instanceId", instanceId);
		fields.put("albumId", albumId);
		sendEnvelope("PLAY_ALBUM", fields);
	}

	public static void sendControl(String instanceId, String action, long positionMs) {
		sendEnvelope("CONTROL", buildControlFields(instanceId, action, positionMs));
	}

	/**
	 * Public so callers can build the map without sending it. A negative positionMs leaves out the
	 * position: (null, action, -1) yields only action, while 0 or more is included.
	 */
	public static Map<String, Object> buildControlFields(String instanceId, String action, long positionMs) {
		Map<String, Object> fields = new LinkedHashMap<>();
		if (instanceId != null && !instanceId.isBlank()) fields.put("instanceId", instanceId);
		fields.put("action", action);
		if (positionMs >= 0) fields.put("positionMs", positionMs);
		return fields;
	}

	/**
	 * The caller's map is encoded as given, so the caller chooses the keys.
	 */
	public static void sendAlbumMutate(Map<String, Object> fields) {
		sendEnvelope("ALBUM_MUTATE", fields);
	}

	public static void sendEqUpdate(Map<String, Object> fields) {
		sendEnvelope("EQ_UPDATE", fields);
	}

	public static void sendVolumeUpdate(long seq, double ownVolume, double othersVolume) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("seq", seq);
		fields.put("ownVolume", ownVolume);
		fields.put("othersVolume", othersVolume);
		sendEnvelope("VOLUME_UPDATE", fields);
	}

	public static void sendHeadbangToggle(boolean enabled) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("enabled", enabled);
		sendEnvelope("HEADBANG_TOGGLE", fields);
	}

	public static void sendCoverRefetch(String trackId) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("trackId", trackId);
		sendEnvelope("COVER_REFETCH", fields);
	}

	public static void sendGrabTrack(String sessionId, String trackId, boolean autoPlay) {
		sendEnvelope("GRAB_TRACK", buildGrabTrackFields(sessionId, trackId, autoPlay));
	}

	/**
	 * Both ids are optional here and left out when blank, but autoPlay is always present.
	 */
	public static Map<String, Object> buildGrabTrackFields(String sessionId, String trackId, boolean autoPlay) {
		Map<String, Object> fields = new LinkedHashMap<>();
		if (sessionId != null && !sessionId.isBlank()) fields.put("sessionId", sessionId);
		if (trackId != null && !trackId.isBlank()) fields.put("trackId", trackId);
		fields.put("autoPlay", autoPlay);
		return fields;
	}

	public static void sendRequestLibrary(int page) {
		Map<String, Object> fields = new LinkedHashMap<>();
		// Negative pages are clamped, so -3 is sent as 0.
		fields.put("page", Math.max(0, page));
		sendEnvelope("REQUEST_LIBRARY", fields);
	}

	public static void sendRequestCoverToken(String hash) {
		// A null or blank hash sends nothing at all.
		if (hash == null || hash.isBlank()) return;
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("hash", hash);
		sendEnvelope("REQUEST_COVER_TOKEN", fields);
	}

	/**
	 * Encode and send an envelope over the C2S channel if it can be sent.
	 * Failures are logged at debug and swallowed.
	 */
	public static void sendEnvelope(String op, Map<String, Object> fields) {
		try {
			// canSend is false when the C2S type cannot currently be sent, and the envelope is
			// then dropped without encoding.
			if (!ClientPlayNetworking.canSend(C2sPayload.TYPE)) return;
			byte[] encoded = JukeboxProtocol.encodeEnvelope(op, fields);
			ClientPlayNetworking.send(new C2sPayload(encoded));
		} catch (Exception ex) {
			LOG.debug("jukebox c2s send failed op={} err={}", op, ex.getClass().getSimpleName());
		}
	}

	/**
	 * Shared decoder for both payloads: it takes every remaining byte of the buffer as the body.
	 */
	private static byte[] readBoundedRemainder(FriendlyByteBuf buf) {
		int readable = buf.readableBytes();
		if (readable <= 0) return new byte[0];
		// Example: 30000 readable bytes exceed 28672, so all 30000 are skipped and an empty array
		// is returned. The S2C receiver then ignores it.
		if (readable > MAX_PAYLOAD_BYTES) {
			// Drain and drop oversize payloads instead of throwing from the codec.
			buf.skipBytes(readable);
			return new byte[0];
		}
		byte[] out = new byte[readable];
		buf.readBytes(out);
		return out;
	}

	/** Inbound S2C custom payload carrying the raw bytes. */
	public record S2cPayload(byte[] data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<S2cPayload> TYPE =
				new CustomPacketPayload.Type<>(S2C_CHANNEL);

		/**
		 * The encoder writes the bytes with no length prefix and the decoder takes the rest of the
		 * buffer, so the packet body is exactly the data.
		 */
		public static final StreamCodec<FriendlyByteBuf, S2cPayload> STREAM_CODEC =
				StreamCodec.of(
						(buf, payload) -> buf.writeBytes(payload.data()),
						buf -> new S2cPayload(readBoundedRemainder(buf))
				);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Outbound C2S custom payload carrying an encoded envelope. */
	public record C2sPayload(byte[] data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<C2sPayload> TYPE =
				new CustomPacketPayload.Type<>(C2S_CHANNEL);

		/**
		 * Same raw-body framing as S2cPayload. The decoder reuses the same bounded read.
		 */
		public static final StreamCodec<FriendlyByteBuf, C2sPayload> STREAM_CODEC =
				StreamCodec.of(
						(buf, payload) -> buf.writeBytes(payload.data()),
						buf -> new C2sPayload(readBoundedRemainder(buf))
				);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
