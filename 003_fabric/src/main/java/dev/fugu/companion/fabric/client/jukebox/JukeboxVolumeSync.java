/*
 * Keeps two Minecraft option sliders and a bound volume controller in step in both directions.
 * Slider moves go through onOptionSliderChanged into the controller's local setters. Controller
 * changes, local or from the server, call scheduleOptionSync, which hands one flush to the main
 * thread that copies the controller's values back into the sliders. During that copy
 * syncingOptions is raised, so slider callbacks are ignored rather than echoed back. Until bind
 * runs, UI setters do nothing and the getters read the sliders.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.companion.fabric.jukebox.JukeboxVolumeController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * Client-side bridge between Minecraft's native Options slider widgets and the
 * jukebox volume controller.
 *
 * <p>This class adapts the controller's normalized 0..1 values to
 * {@link OptionInstance} and forwards slider changes back to the controller.
 */
public final class JukeboxVolumeSync {
    /** Translation key of the own-volume slider. */
    private static final String OWN_OPTION_KEY = "options.fugu-companion.jukebox_own_volume";
    /** Translation key of the others-volume slider. */
    private static final String OTHERS_OPTION_KEY = "options.fugu-companion.jukebox_others_volume";

    /**
     * True only while flushOptionsFromController writes the sliders; onOptionSliderChanged returns
     * early while it is set.
     */
    private static volatile boolean syncingOptions;

    /**
     * Set by bind; while null, setters and flushes return without effect and the volume getters
     * read the slider values.
     */
    private static volatile JukeboxVolumeController boundController;

    /** Coalesces Options-thread handoffs into at most one pending UI flush. */
    private static final AtomicBoolean uiSyncPending = new AtomicBoolean(false);

    /**
     * Test-only executor override. {@code null} in production → uses
     * {@code Minecraft.getInstance().execute(...)} as the handoff channel.
     */
    private static volatile Consumer<Runnable> deferredExecutorOverride;

    /**
     * Test-only sink override. {@code null} in production → writes to
     * {@code OWN_OPTION} / {@code OTHERS_OPTION} via {@code Minecraft.getInstance()}.
     */
    private static volatile UiOptionSink optionSinkOverride;

    /**
     * Slider over 0..1 with default 1.0; its callback forwards user changes to the controller, and
     * formatVolumeCaption builds its label. The others slider is built the same way with default
     * 0.7.
     */
    private static final OptionInstance<Double> OWN_OPTION = new OptionInstance<>(
            OWN_OPTION_KEY,
            OptionInstance.noTooltip(),
            JukeboxVolumeSync::formatVolumeCaption,
            OptionInstance.UnitDouble.INSTANCE,
            1.0,
            JukeboxVolumeSync::onOwnSliderChanged);

    private static final OptionInstance<Double> OTHERS_OPTION = new OptionInstance<>(
            OTHERS_OPTION_KEY,
            OptionInstance.noTooltip(),
            JukeboxVolumeSync::formatVolumeCaption,
            OptionInstance.UnitDouble.INSTANCE,
            0.7,
            JukeboxVolumeSync::onOthersSliderChanged);

    private JukeboxVolumeSync() {
    }

    /**
     * @param controller    bound client volume controller.
     * @param onAudioGainChanged hook for re-applying software gain;
     *                      may be {@code null}.
     */
    public static void bind(JukeboxVolumeController controller, Runnable onAudioGainChanged) {
        // The controller is stored before the listener is added and before the first sync, so any
        // flush already sees it.
        boundController = controller;
        controller.setSender(JukeboxNetworking::sendVolumeUpdate);
        // Runs for every change, whether or not it came from the server: the sliders are resynced
        // and the optional gain hook is run.
        controller.addListener((own, others, fromServer) -> {
            scheduleOptionSync();
            if (onAudioGainChanged != null) {
                onAudioGainChanged.run();
            }
        });
        // Pushes the controller's current values into the sliders right away.
        scheduleOptionSync();
    }

    public static void setTestHooks(Consumer<Runnable> deferredExecutor, UiOptionSink optionSink) {
        JukeboxVolumeSync.deferredExecutorOverride = deferredExecutor;
        JukeboxVolumeSync.optionSinkOverride = optionSink;
        // Clears the pending flag so a handoff left queued by earlier hooks cannot block later
        // scheduling.
        uiSyncPending.set(false);
    }

    public static OptionInstance<Double> ownVolumeOption() {
        return OWN_OPTION;
    }

    public static OptionInstance<Double> othersVolumeOption() {
        return OTHERS_OPTION;
    }

    public static double ownVolume() {
        JukeboxVolumeController c = boundController;
        // Falls back to the slider value before bind.
        return c != null ? c.ownVolume() : OWN_OPTION.get();
    }

    public static double othersVolume() {
        JukeboxVolumeController c = boundController;
        return c != null ? c.othersVolume() : OTHERS_OPTION.get();
    }

    public static void setOwnVolumeFromUi(double value) {
        JukeboxVolumeController c = boundController;
        if (c != null) {
            c.setLocalOwnVolume(value, System.currentTimeMillis());
        }
    }

    public static void setOthersVolumeFromUi(double value) {
        JukeboxVolumeController c = boundController;
        if (c != null) {
            c.setLocalOthersVolume(value, System.currentTimeMillis());
        }
    }

    public static void adjustOwnVolume(double delta) {
        JukeboxVolumeController c = boundController;
        if (c != null) {
            c.adjustOwnVolume(delta, System.currentTimeMillis());
        }
    }

    /** Flush any coalesced pending update (call from client tick). */
    public static void tickFlush() {
        JukeboxVolumeController c = boundController;
        if (c != null) {
            c.tickFlush(System.currentTimeMillis());
        }
    }

    public static void forceFlush() {
        JukeboxVolumeController c = boundController;
        if (c != null) {
            c.forceFlush(System.currentTimeMillis());
        }
    }

    private static void onOptionSliderChanged(boolean isOwn, Double rawValue) {
        // Ignores callbacks raised by the flush itself, and null or non-finite values.
        if (syncingOptions || rawValue == null || !Double.isFinite(rawValue)) {
            return;
        }
        JukeboxVolumeController c = boundController;
        if (c == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (isOwn) {
            c.setLocalOwnVolume(rawValue, now);
        } else {
            c.setLocalOthersVolume(rawValue, now);
        }
    }

    /**
     * Schedule an option-sync flush on the Minecraft main thread. In production
     * we hop via {@code client.execute(...)}. Safe to call off-thread; the
     * guarded {@link #flushOptionsFromController()} mutates {@code OptionInstance}
     * on the main thread.
     */
    private static void scheduleOptionSync() {
        // When an override executor is set, handoffs are coalesced the same way; if the handoff
        // throws, the flag is cleared so later calls can schedule again.
        Consumer<Runnable> testExec = deferredExecutorOverride;
        if (testExec != null) {
            if (uiSyncPending.compareAndSet(false, true)) {
                try {
                    testExec.accept(JukeboxVolumeSync::flushOptionsFromController);
                } catch (RuntimeException ex) {
                    uiSyncPending.set(false);
                    throw ex;
                }
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // On the main thread, or with no client, the flush runs inline without queueing.
        if (client == null || client.isSameThread()) {
            flushOptionsFromController();
            return;
        }
        // If a flush is already queued, this call returns; the queued flush reads the latest
        // controller values when it runs.
        if (!uiSyncPending.compareAndSet(false, true)) {
            return;
        }
        try {
            client.execute(JukeboxVolumeSync::flushOptionsFromController);
        } catch (RuntimeException ex) {
            uiSyncPending.set(false);
            throw ex;
        }
    }

    private static void flushOptionsFromController() {
        // Cleared first, so a change arriving during this flush queues a new flush instead of
        // being dropped.
        uiSyncPending.set(false);
        JukeboxVolumeController c = boundController;
        if (c == null) {
            return;
        }
        double own = c.ownVolume();
        double others = c.othersVolume();
        syncingOptions = true;
        try {
            UiOptionSink customSink = optionSinkOverride;
            if (customSink != null) {
                customSink.apply(own, others);
                return;
            }
            if (Minecraft.getInstance() == null) {
                return;
            }
            // Writes only when a slider differs by more than 1e-6, e.g. 0.7 against 0.7000001 is
            // left alone.
            if (Math.abs(OWN_OPTION.get() - own) > 1.0e-6) {
                OWN_OPTION.set(own);
            }
            if (Math.abs(OTHERS_OPTION.get() - others) > 1.0e-6) {
                OTHERS_OPTION.set(others);
            }
        } finally {
            syncingOptions = false;
        }
    }

    private static Component formatVolumeCaption(Component caption, Double value) {
        // Null or non-finite values show as 0; others are clamped to 0..1, e.g. 0.456 shows 46%,
        // and values at or below 0.0001 show the translated off label.
        double v = value != null && Double.isFinite(value)
                ? Math.max(0.0, Math.min(1.0, value))
                : 0.0;
        Component valueLabel = v <= 0.0001
                ? Component.translatable("options.off")
                : Component.literal(Math.round(v * 100.0) + "%");
        return Options.genericValueLabel(caption, valueLabel);
    }

    private static void onOthersSliderChanged(Double value) {
        onOptionSliderChanged(false, value);
    }

    private static void onOwnSliderChanged(Double value) {
        onOptionSliderChanged(true, value);
    }

    /**
     * Test seam: replaces the UI write step in
     * {@link #flushOptionsFromController()}.
     */
    @FunctionalInterface
    public interface UiOptionSink {
        void apply(double own, double others);
    }
}
