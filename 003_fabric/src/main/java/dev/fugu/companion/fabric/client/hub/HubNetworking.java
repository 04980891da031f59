/*
 * Registers the two hub payload types and the clientbound receiver, and funnels every serverbound
 * message through one size and channel check. Each payload wraps one opaque frame, and its codec
 * writes the bytes raw and reads back whatever is left in the buffer. Inbound frames are screened
 * for size on the network thread, then handed to HubClientMod.onS2cBytes on the client thread. The
 * send methods check ids with HubProtocolClient before encoding, and each encoded frame goes
 * through sendC2s.
 */
package dev.fugu.companion.fabric.client.hub;

import dev.fugu.companion.fabric.client.CompanionNetworking;
import dev.fugu.companion.fabric.hub.HubProtocolClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side registration and sending for the hub payload channels:
 * {@code fugu:hub_s2c} clientbound and {@code fugu:hub_c2s} serverbound.
 */
public final class HubNetworking {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-hub");

    public static final Identifier S2C_CHANNEL = Identifier.fromNamespaceAndPath(
        "fugu", "hub_s2c"
    );
    public static final Identifier C2S_CHANNEL = Identifier.fromNamespaceAndPath(
        "fugu", "hub_c2s"
    );

    /** Largest accepted clientbound frame. */
    private static final int S2C_PAYLOAD_MAX_BYTES = 64 * 1024;
    /** Largest serverbound frame that is sent or read. */
    private static final int C2S_PAYLOAD_MAX_BYTES = 4 * 1024;

    /**
     * Guards against double registration of the payload types and receiver when register is called
     * again.
     */
    private static volatile boolean registered;

    private HubNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The types must be registered in both directions before the receiver, because the
        // receiver is keyed by S2cPayload.TYPE.
        PayloadTypeRegistry.clientboundPlay()
            .register(S2cPayload.TYPE, S2cPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay()
            .register(C2sPayload.TYPE, C2sPayload.STREAM_CODEC);

        // Runs on the network thread; only the length check happens here, and all state changes
        // wait for the client thread.
        ClientPlayNetworking.registerGlobalReceiver(S2cPayload.TYPE, (payload, context) -> {
            final byte[] data = payload.data();
            // Drop empty or oversize payloads.
            if (data.length == 0 || data.length > S2C_PAYLOAD_MAX_BYTES) {
                return;
            }
            // Data is captured in a local first, so the deferred task uses the same array that
            // passed the length check.
            context.client().execute(() -> HubClientMod.onS2cBytes(context.client(), data));
        });

        LOG.info("Hub channels registered: {}, {}", S2C_CHANNEL, C2S_CHANNEL);
    }

    /** Sends a HELLO advertising the mod version. */
    public static void sendHello() {
        // The mod version is resolved fresh on every call, once per retry attempt.
        sendC2s(HubProtocolClient.encodeHello(CompanionNetworking.resolveModVersion()));
    }

    public static void sendOpenRequest() {
        sendC2s(HubProtocolClient.encodeOpenRequest());
    }

    public static void sendRefreshRequest() {
        sendC2s(HubProtocolClient.encodeRefreshRequest());
    }

    /** Execute one entry by its id; invalid ids are refused and logged. */
    public static void sendExecute(String id) {
        // An invalid id never reaches the encoder; it is logged and dropped without any other
        // signal to the caller.
        if (!HubProtocolClient.isValidEntryId(id)) {
            LOG.warn("refused invalid hub entry id: {}", id);
            return;
        }
        sendC2s(HubProtocolClient.encodeExecute(id));
    }

    /** Inspect one entry by its id; invalid ids are refused and logged. */
    public static void sendInspect(String id) {
        if (!HubProtocolClient.isValidEntryId(id)) {
            LOG.warn("refused invalid hub inspect entry id: {}", id);
            return;
        }
        sendC2s(HubProtocolClient.encodeInspect(id));
    }

    /** Invoke one panel action with empty input. */
    public static void sendPanelAction(String id, String action) {
        sendPanelAction(id, action, "");
    }

    /**
     * Only the id and the action are validated; input goes to encodePanelAction unchecked.
     */
    public static void sendPanelAction(String id, String action, String input) {
        if (!HubProtocolClient.isValidEntryId(id)
            || !HubProtocolClient.isValidActionId(action)) {
            LOG.warn("refused invalid hub panel action: id={}, action={}", id, action);
            return;
        }
        sendC2s(HubProtocolClient.encodePanelAction(id, action, input));
    }

    /**
     * Single client-side guard before any send: empty or oversize frames are
     * skipped, as are sends while the channel is unavailable. Send failures
     * are logged by exception type only; frame content is never logged.
     */
    private static void sendC2s(byte[] data) {
        try {
            // The 4 KiB limit matches the C2sPayload decoder, so any frame this sends fits within
            // what that codec will read.
            if (data == null || data.length == 0 || data.length > C2S_PAYLOAD_MAX_BYTES) {
                return;
            }
            // Through Fabric, canSend is false until the server declares the channel. On a server
            // without the extension, sends are skipped silently and HubClientMod falls back to
            // /menu.
            if (!ClientPlayNetworking.canSend(C2sPayload.TYPE)) {
                return;
            }
            ClientPlayNetworking.send(new C2sPayload(data));
        } catch (Exception ex) {
            // Only the exception's simple class name is logged, at debug level, so a failed send
            // cannot expose frame bytes.
            LOG.debug("hub c2s send failed err={}", ex.getClass().getSimpleName());
        }
    }

    /**
     * Reads the remaining readable bytes into a fresh array without trusting
     * any length header. Frames above {@code maxBytes} are skipped and
     * yield an empty array.
     */
    private static byte[] readBoundedRemainder(final FriendlyByteBuf buf, final int maxBytes) {
        final int readable = buf.readableBytes();
        // The frame is the rest of the buffer, so this relies on the payload being the last item
        // in the packet.
        if (readable <= 0) {
            return new byte[0];
        }
        // Size check before allocation: an oversize frame is dropped
        // before we size a buffer to it.
        if (readable > maxBytes) {
            // The oversize bytes are skipped rather than left in place, so the buffer ends fully
            // consumed. The resulting empty array is then dropped by the receiver or by
            // onS2cBytes.
            buf.skipBytes(readable);
            return new byte[0];
        }
        // For example, a 100-byte remainder under the 4096 limit is copied into a new 100-byte
        // array, and that exhausts the buffer.
        final byte[] out = new byte[readable];
        buf.readBytes(out);
        return out;
    }

    /**
     * Serverbound hub payload. The stream codec writes the raw bytes without
     * a length prefix.
     */
    public record C2sPayload(byte[] data) implements CustomPacketPayload {
        public static final Type<C2sPayload> TYPE = new Type<>(C2S_CHANNEL);

        /**
         * With no length prefix, decoding takes the remaining bytes, so a frame keeps its exact
         * length on the round trip.
         */
        public static final StreamCodec<FriendlyByteBuf, C2sPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new C2sPayload(readBoundedRemainder(buf, C2S_PAYLOAD_MAX_BYTES))
            );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Clientbound hub payload carrying one server-authored frame. */
    public record S2cPayload(byte[] data) implements CustomPacketPayload {
        public static final Type<S2cPayload> TYPE = new Type<>(S2C_CHANNEL);

        /**
         * Uses the same raw layout as C2sPayload but with the 64 KiB ceiling; the receiver
         * rechecks that ceiling.
         */
        public static final StreamCodec<FriendlyByteBuf, S2cPayload> STREAM_CODEC =
            StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new S2cPayload(readBoundedRemainder(buf, S2C_PAYLOAD_MAX_BYTES))
            );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
