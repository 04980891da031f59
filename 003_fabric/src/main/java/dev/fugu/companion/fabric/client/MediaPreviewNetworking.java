/*
 * Registers a clientbound play payload on the fugu:media_offer channel and hands each received
 * body to InlineThumbs.onOffer through the client's task queue. The payload carries raw bytes with
 * no length prefix, so the decoder takes everything left in the buffer as one message.
 */
package dev.fugu.companion.fabric.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class MediaPreviewNetworking {

    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("fugu", "media_offer");

    private MediaPreviewNetworking() {
    }

    public static void register() {
        // The type is registered with its codec before the receiver below, so packets on this
        // channel have a decoder when they arrive.
        PayloadTypeRegistry.clientboundPlay().register(OfferPayload.TYPE, OfferPayload.STREAM_CODEC);
        // execute queues onOffer as a task on the client instead of calling it inside the handler.
        ClientPlayNetworking.registerGlobalReceiver(OfferPayload.TYPE, (payload, context) -> context.client().execute(
                () -> InlineThumbs.onOffer(context.client(), payload.data())));
    }

    public record OfferPayload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OfferPayload> TYPE = new CustomPacketPayload.Type<>(CHANNEL);
        public static final StreamCodec<FriendlyByteBuf, OfferPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> {
                    // The array is sized to all remaining readable bytes, so an empty packet
                    // yields a zero-length array.
                    byte[] out = new byte[buf.readableBytes()];
                    buf.readBytes(out);
                    return new OfferPayload(out);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
