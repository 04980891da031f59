/*
 * Declares a clientbound payload that carries raw bytes, then decodes each received frame into a
 * gateway URL and an upload grant. The gateway is checked with MediaPreviewClient.rejectGateway; a
 * non-null rejection reason drops the config and leaves MediaGatewayState unchanged. register both
 * declares the payload type and installs the receiver, and the type is registered first because
 * the receiver is keyed on it.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.fabric.media.MediaConfigDecoder;
import dev.fugu.companion.fabric.media.MediaPreviewClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the server-pushed media-gateway config (channel {@code fugu:media_config}) and hands it
 * to {@link MediaGatewayState} only after the same gateway validation every preview fetch applies.
 * A gateway that fails validation is dropped; malformed frames are logged and dropped.
 */
public final class MediaConfigNetworking {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");

    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("fugu", "media_config");

    private MediaConfigNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(ConfigPayload.TYPE, ConfigPayload.STREAM_CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ConfigPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    try {
                        LOG.info("media config frame received bytes={}", payload.data().length);
                        MediaConfigDecoder.Config config = MediaConfigDecoder.decode(payload.data());
                        // A non-null value is the rejection reason; null means the gateway passed
                        // validation.
                        String rejected = MediaPreviewClient.rejectGateway(config.gatewayUrl());
                        if (rejected != null) {
                            LOG.info("media config rejected: {}", rejected);
                            return;
                        }
                        MediaGatewayState.accept(config.gatewayUrl(), config.uploadGrant());
                        // Only the gateway and the length of the grant are logged, never its
                        // contents.
                        LOG.info("media config received gateway={} grantBytes={}",
                                MediaGatewayState.serverGateway(), config.uploadGrant().length());
                    } catch (Exception ex) {
                        // Malformed frame: log and drop it.
                        LOG.info("media config decode failed", ex);
                    }
                }));
    }

    public record ConfigPayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ConfigPayload> TYPE =
                new CustomPacketPayload.Type<>(CHANNEL);
        /**
         * The codec writes the bytes raw, with no length prefix, and reads back every remaining
         * readable byte, so the payload is the whole rest of the packet buffer.
         */
        public static final StreamCodec<FriendlyByteBuf, ConfigPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> {
                    byte[] out = new byte[buf.readableBytes()];
                    buf.readBytes(out);
                    return new ConfigPayload(out);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
