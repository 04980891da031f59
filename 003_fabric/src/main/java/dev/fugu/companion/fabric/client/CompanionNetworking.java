/*
 * Wires the companion's four custom payload channels into Fabric networking: three
 * server-to-client channels whose raw bytes go to CompanionHudState or FovEffect, and one
 * client-to-server HELLO channel. register() must run once before play to install the codecs and
 * receivers. On joining, onPlayJoin sends HELLO at once and arms a countdown that clientTick uses
 * to resend it on the next ticks. Every payload record carries an opaque byte array; decoding into
 * meaningful messages happens in the handlers, not in the codecs. resolveModVersion is also used
 * by ClientUpdateProbe, so the HELLO payload and the update check report the same version.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.fabric.FuguCompanionMod;
import dev.fugu.companion.protocol.HelloC2S;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the four companion CustomPayload channels and hands received bytes to
 * {@link CompanionHudState} and {@link FovEffect}.
 */
public final class CompanionNetworking {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");

    /** Channel ids of the companion payloads. */
    public static final Identifier STATE_CHANNEL =
            Identifier.fromNamespaceAndPath("fugu", "state_s2c");
    public static final Identifier NOTICE_CHANNEL =
            Identifier.fromNamespaceAndPath("fugu", "notice_s2c");
    public static final Identifier FOV_CHANNEL =
            Identifier.fromNamespaceAndPath("fugu", "fov_s2c");
    public static final Identifier HELLO_CHANNEL =
            Identifier.fromNamespaceAndPath("fugu", "hello_c2s");

    /**
     * Remaining HELLO resends; set by onPlayJoin and decremented by clientTick until it reaches
     * zero.
     */
    private static int helloRetries;

    /** Fallback when FabricLoader cannot read the mod version. */
    public static final String FALLBACK_MOD_VERSION = "0.1.7-S9";
    private CompanionNetworking() {
    }

    public static void register() {
        // Payload types and codecs are registered before the receivers below and before any send,
        // so each channel id has a codec on the matching side.
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NoticePayload.TYPE, NoticePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FovPayload.TYPE, FovPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HelloPayload.TYPE, HelloPayload.STREAM_CODEC);

        ClientPlayNetworking.registerGlobalReceiver(StatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    try {
                        CompanionHudState.get().onStateBytes(payload.data());
                    } catch (Exception ex) {
                        LOG.debug("companion state decode failed", ex);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(NoticePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    try {
                        CompanionHudState.get().onNoticeBytes(payload.data());
                    } catch (Exception ex) {
                        LOG.debug("companion notice decode failed", ex);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(FovPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    try {
                        FovEffect.onBytes(payload.data());
                    } catch (Exception ex) {
                        LOG.debug("companion fov decode failed", ex);
                    }
                }));
        LOG.info("Companion HUD channels: {}, {}, {}, {}", STATE_CHANNEL, NOTICE_CHANNEL, FOV_CHANNEL, HELLO_CHANNEL);
    }

    public static void onPlayJoin() {
        // With the immediate send below, this gives up to 13 HELLO sends: one on join plus one on
        // each of the next 12 ticks that call clientTick.
        helloRetries = 12;
        sendHello();
    }

    /** Resends HELLO on each client tick for a limited number of ticks after join. */
    public static void clientTick() {
        // Once the countdown reaches zero, further ticks do nothing until the next onPlayJoin.
        if (helloRetries <= 0) {
            return;
        }
        helloRetries--;
        sendHello();
    }

    /**
     * The mod version reported to the server in the HELLO payload. Reads the installed mod
     * container's friendly version, falling back to {@link #FALLBACK_MOD_VERSION}.
     * Shared with the client update probe so both agree on what is installed.
     */
    public static String resolveModVersion() {
        // Empty, null or blank friendly versions, a missing container, and any Throwable from the
        // loader all end at FALLBACK_MOD_VERSION, so callers always get a non-null string.
        try {
            return FabricLoader.getInstance()
                    .getModContainer(FuguCompanionMod.MOD_ID)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .filter(v -> v != null && !v.isBlank())
                    .orElse(FALLBACK_MOD_VERSION);
        } catch (Throwable ignored) {
            return FALLBACK_MOD_VERSION;
        }
    }

    /**
     * Encodes a HelloC2S with the resolved mod version and a fixed capability list and sends it as
     * raw bytes; a send failure (for example, no connection yet) is logged at debug and otherwise
     * ignored, and later ticks may retry.
     */
    public static void sendHello() {
        try {
            HelloC2S hello = new HelloC2S(
                    1,
                    1,
                    resolveModVersion(),
                    List.of("hud", "fov", "media"),
                    "cc-s0-s3-v1",
                    0L);
            ClientPlayNetworking.send(new HelloPayload(hello.encode()));
        } catch (Exception ex) {
            LOG.debug("companion hello send failed", ex);
        }
    }

    /**
     * Consumes every readable byte, so a payload is the rest of the packet with no length prefix;
     * an empty packet yields a zero-length array.
     */
    private static byte[] readRemainder(FriendlyByteBuf buf) {
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /**
     * The encoder writes data verbatim and the decoder takes the whole remainder, so encode
     * followed by decode returns the same bytes; the other three records follow the same pattern
     * on their own channel ids.
     */
    public record StatePayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(STATE_CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, StatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new StatePayload(readRemainder(buf)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record NoticePayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticePayload> TYPE =
                new CustomPacketPayload.Type<>(NOTICE_CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, NoticePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new NoticePayload(readRemainder(buf)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record FovPayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FovPayload> TYPE =
                new CustomPacketPayload.Type<>(FOV_CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, FovPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new FovPayload(readRemainder(buf)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HelloPayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelloPayload> TYPE =
                new CustomPacketPayload.Type<>(HELLO_CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, HelloPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> new HelloPayload(readRemainder(buf)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
