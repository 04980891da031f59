/*
 * Stand-in for the game's ClientPlayNetworking (Minecraft and Fabric are not served): client play networking: receivers and sending.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.canSend(type.id());
    }

    /** Encodes the payload with its serverbound codec and hands the bytes to the connection. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send a payload while not in game");
        }
        Identifier id = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type not registered: " + id);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        connection.sendPayload(id, buf.written());
    }

    /** What the connection does with a payload from the server: decode, then call its receiver. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Identifier id, byte[] data) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        // The handler runs on whatever thread calls receive, whereas Fabric runs play payload
        // handlers on the client thread.
        handler.receive(codec.decode(new FriendlyByteBuf(data)), () -> client);
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's Context also offers player() and responseSender(); this one gives only the client.
     */
    public interface Context {
        Minecraft client();
    }
}
