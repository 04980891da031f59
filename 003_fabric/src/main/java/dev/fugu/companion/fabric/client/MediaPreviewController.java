/*
 * Turns a media offer frame into an opened preview screen plus a background fetch. onFrame decodes
 * and validates the offer on the calling thread, claims BUSY, opens ImagePreviewScreen, and hands
 * the work to a single daemon loader thread. load fetches through the ordered gateways, decodes
 * the PNGs into NativeImages, and returns to the client thread through client.execute to either
 * offer the frames or fail the screen. BUSY is released in the loader task's finally, so only one
 * preview load runs at a time, and images are closed on every path where the screen does not take
 * them.
 */
package dev.fugu.companion.fabric.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.fabric.media.MediaOfferDecoder;
import dev.fugu.companion.fabric.media.MediaPreviewClient;
import dev.fugu.companion.fabric.media.PreviewDecode;
import dev.fugu.companion.fabric.media.PreviewMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 画像オファー → 取得先検証 → 画面を即開く → loader スレッドで取得・デコード → メインスレッドで offer。
 */
public final class MediaPreviewController {

    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");
    /**
     * True from a successful claim in onFrame until the loader task ends or opening the screen
     * fails.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * A single thread serialises the loads; the daemon flag keeps it from holding the JVM open.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fugu-media-preview");
        thread.setDaemon(true);
        return thread;
    });

    private MediaPreviewController() {
    }

    /** 読み込み中なら新規を無視する。 */
    public static void onFrame(Minecraft client, byte[] data) {
        MediaOfferDecoder.Offer offer;
        try {
            offer = MediaOfferDecoder.decode(data);
        } catch (RuntimeException ex) {
            tell(client, "画像の受信データが不正です");
            return;
        }
        // Validation runs before the BUSY claim, so a rejected offer never takes the loading slot.
        if (MediaPreviewClient.rejectGateway(offer.gatewayUrl()) != null
                || MediaPreviewClient.rejectAssetId(offer.assetId()) != null) {
            tell(client, "画像の取得先が不正です");
            return;
        }
        // compareAndSet claims the slot atomically; an offer that arrives during a load only gets
        // the loading notice.
        if (!BUSY.compareAndSet(false, true)) {
            tell(client, PreviewMessages.LOADING);
            return;
        }
        // Prefer the gateway chosen by MediaGatewayState; fall back to the offer's own gateway
        // when that choice fails validation.
        String selectedGateway = MediaGatewayState.fetchGateway(offer.gatewayUrl());
        if (MediaPreviewClient.rejectGateway(selectedGateway) != null) {
            selectedGateway = offer.gatewayUrl();
        }
        final String gateway = selectedGateway;
        LOG.info("media preview fetch gateway={}", gateway);

        // Screen problems are routed to chat through tell.
        ImagePreviewScreen screen = new ImagePreviewScreen(message -> tell(client, message));
        try {
            client.gui.setScreen(screen);
        } catch (Throwable ex) {
            // Opening can fail before the screen exists; never leave BUSY held or a partial GUI.
            BUSY.set(false);
            LOG.warn("preview screen failed: {}", ex.getClass().getSimpleName());
            tell(client, PreviewMessages.FAILED);
            try {
                client.gui.setScreen(null);
            } catch (Throwable ignored) {
                // Keep the real setup failure as the only user-visible problem.
            }
            return;
        }
        tell(client, PreviewMessages.LOADING);
        LOADER.execute(() -> {
            try {
                load(client, screen, offer, gateway);
            } catch (Throwable throwable) {
                LOG.warn("preview load failed: {}", throwable.getClass().getSimpleName());
                client.execute(() -> {
                    if (!screen.isClosed()) {
                        screen.fail(PreviewMessages.FAILED);
                    }
                });
            } finally {
                // BUSY is released whether the load succeeded or failed, once the handoff to the
                // client thread has been queued.
                BUSY.set(false);
            }
        });
    }

    private static void load(Minecraft client, ImagePreviewScreen screen,
                             MediaOfferDecoder.Offer offer, String gateway) {
        // Try the gateways in the order MediaGatewayState gives, falling back to the next on failure.
        List<String> gateways = MediaGatewayState.fetchOrder(offer.gatewayUrl());
        // Gateways are tried in the given order, and each fallback to the next one is logged.
        MediaPreviewClient.Fetch fetch = MediaPreviewClient.fetchWithFallback(gateways,
                offer.assetId(), offer.readToken(), 3000, 20000, true, 0,
                next -> LOG.info("media preview fetch fallback next={}", next));
        // A plan that is not ok carries the message the screen should show.
        PreviewDecode.Plan plan = PreviewDecode.from(fetch);
        if (!plan.ok()) {
            client.execute(() -> {
                if (!screen.isClosed()) {
                    screen.fail(plan.message());
                }
            });
            return;
        }

        // decode も loader スレッドで行う。1 枚でも失敗したら全体を捨てる。
        List<NativeImage> images = decode(plan.pngs());
        if (images == null) {
            client.execute(() -> {
                if (!screen.isClosed()) {
                    screen.fail(PreviewMessages.FAILED);
                }
            });
            return;
        }
        int[] delays = plan.delays();
        // The handoff runs on the client thread; if the screen closed in the meantime nobody else
        // owns the images, so they are closed here.
        client.execute(() -> {
            try {
                if (screen.isClosed()) {
                    closeAll(images);
                    return;
                }
                // offer either keeps the images or closes them itself, so ownership never stays
                // with this method after the call.
                screen.offer(images, delays);
            } catch (Throwable throwable) {
                LOG.warn("preview handoff failed: {}", throwable.getClass().getSimpleName());
                // Images already closed are skipped by closeAll's isClosed check, so a partial
                // close inside offer is harmless here.
                closeAll(images);
                if (!screen.isClosed()) {
                    screen.fail(PreviewMessages.FAILED);
                }
            }
        });
    }

    /**
     * All-or-nothing: on the first decode failure every image decoded so far is closed and null
     * signals the failure to load.
     */
    private static List<NativeImage> decode(List<byte[]> pngs) {
        List<NativeImage> images = new ArrayList<>(pngs.size());
        try {
            for (byte[] png : pngs) {
                images.add(NativeImage.read(png));
            }
            return images;
        } catch (Exception ex) {
            LOG.warn("preview decode failed: {}", ex.getClass().getSimpleName());
            closeAll(images);
            return null;
        }
    }

    private static void closeAll(List<NativeImage> images) {
        if (images == null) {
            return;
        }
        for (NativeImage image : images) {
            if (image != null && !image.isClosed()) {
                image.close();
            }
        }
    }

    /** プレイヤーへシステムメッセージで通知する。空のメッセージは送らない。 */
    private static void tell(Minecraft client, String msg) {
        // Notices are silently dropped while there is no player, for example before joining a
        // world.
        if (client.player != null && msg != null && !msg.isBlank()) {
            client.player.sendSystemMessage(Component.literal("[fugu] " + msg));
        }
    }
}
