/*
 * Shows progress for a cache pre-bake running on a background thread. The first tick starts a
 * daemon worker that calls OmgCacheCommand.bakeNow with a shared Progress and a cancel flag. Later
 * ticks read the counters to redraw a 20-slot bar, the percentage and an estimate of the seconds
 * left. When the worker ends, a single tick returns to the parent screen and shows a toast. The
 * toast is the done message if the report succeeded and nothing was cancelled, and the report text
 * otherwise.
 */
package com.evtetec.client;

import com.evtetec.EvteTecOptimization;
import com.evtetec.cache.BakeReport;
import com.evtetec.cache.OmgCacheCommand;
import com.evtetec.cache.PreBakeEngine;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PreBakeProgressScreen extends Screen {
    private final Screen parent;
    /**
     * Shared with the worker; set by the Later button.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    private final PreBakeEngine.Progress progress = new PreBakeEngine.Progress();
    private Thread worker;
    /**
     * Written by the worker thread and read by tick, hence volatile.
     */
    private volatile String report;
    /**
     * Makes sure the screen closes and shows its toast only once after the worker ends.
     */
    private volatile boolean toastShown;
    /**
     * Wall-clock start of the bake, set when the worker starts.
     */
    private long t0;
    private StringWidget statusLine;
    private StringWidget barLine;
    private LinearLayout layout;

    public PreBakeProgressScreen(Screen parent) {
        super(Component.translatable("structure_omg_optimization.prebake.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        try {
            LinearLayout grid = LinearLayout.vertical().spacing(8);
            grid.defaultCellSetting().alignHorizontallyCenter();
            grid.addChild(new StringWidget(this.title, this.font));
            this.statusLine = grid.addChild(new StringWidget(
                    Component.translatable("structure_omg_optimization.prebake.scanning"), this.font));
            this.barLine = grid.addChild(new StringWidget(Component.literal("[                    ]"), this.font));
            LinearLayout row = grid.addChild(LinearLayout.horizontal().spacing(4));
            row.defaultCellSetting().paddingTop(16);
            row.addChild(Button.builder(
                    Component.translatable("structure_omg_optimization.prebake.later"),
                    button -> {
                        // Leaving through Later sets the cancel flag before returning, so the
                        // worker is told to stop.
                        this.cancel.set(true);
                        this.minecraft.gui.setScreen(this.parent);
                    }).width(200).build());
            grid.visitWidgets(this::addRenderableWidget);
            this.layout = grid;
            this.repositionElements();
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] progress screen failed", t);
            // If the layout cannot be built, the screen steps straight back to its parent.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    protected void repositionElements() {
        if (this.layout != null) {
            this.layout.arrangeElements();
            FrameLayout.centerInRectangle(this.layout, this.getRectangle());
        }
    }

    @Override
    public void tick() {
        super.tick();
        try {
            // The worker is created on the first tick and never again, since later ticks find
            // this.worker set.
            if (this.worker == null) {
                this.t0 = System.currentTimeMillis();
                this.worker = new Thread(this::runBake, "EvteTec-PreBake-Window");
                this.worker.setDaemon(true);
                this.worker.start();
                return;
            }
            long done = this.progress.finished();
            // total is at least 1 and elapsed at least 1 ms, so none of the divisions below can
            // divide by zero.
            long total = Math.max(1, this.progress.total.get());
            long elapsedMs = Math.max(1, System.currentTimeMillis() - this.t0);
            double perMs = done > 0 ? done / (double) elapsedMs : 0.0;
            // Remaining time is linear from the rate so far. Example: 50 of 200 done after 10000
            // ms gives 0.005 per ms, and (200 - 50) / 0.005 / 1000 = 30 s.
            long leftS = perMs > 0 ? Math.round((total - done) / perMs / 1000.0) : 0;
            // With 50 of 200 done this gives 5 filled slots and 25%; min keeps the bar at 20 slots
            // if done ever exceeds total.
            int filled = (int) Math.min(20, done * 20 / total);
            String bar = "[" + "=".repeat(filled) + " ".repeat(20 - filled) + "] "
                    + (done * 100 / total) + "%";
            this.statusLine.setMessage(Component.translatable(
                    "structure_omg_optimization.prebake.progress",
                    done, total, Math.max(0, leftS)));
            this.barLine.setMessage(Component.literal(bar));
            if (!this.worker.isAlive() && !this.toastShown) {
                this.toastShown = true;
                // A null report means the worker ended without returning a result, and it is shown
                // as "interrupted".
                String line = this.report != null ? this.report : "interrupted";
                this.minecraft.gui.setScreen(this.parent);
                Component toastText;
                if (BakeReport.succeeded(line) && !this.cancel.get()) {
                    // The success toast counts progress.done, while the bar above uses
                    // progress.finished().
                    long baked = this.progress.done.get();
                    long seconds = (System.currentTimeMillis() - this.t0) / 1000;
                    toastText = Component.translatable("structure_omg_optimization.prebake.done", baked, seconds);
                } else {
                    toastText = Component.literal(line);
                }
                SystemToast.add(this.minecraft.gui.toastManager(), new SystemToast.SystemToastId(),
                        Component.translatable("structure_omg_optimization.prebake.title"), toastText);
            }
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] progress tick failed", t);
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    private void runBake() {
        try {
            this.report = OmgCacheCommand.bakeNow("window", this.progress, this.cancel);
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] window bake failed", t);
            // The exception text becomes the report, so the toast shows it as the failure message.
            this.report = t.toString();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is disabled, so Later is the only way to leave and it always sets cancel.
        return false;
    }
}
