/*
 * Client screen that downloads every file of a SyncPlan into a staging directory on a daemon
 * thread, then hands the plan to ClientRestarter to apply and restart. The worker writes progress
 * into volatile fields that render only reads, so the two threads share no locks. init starts the
 * worker once. Closing the screen sets a cancel flag and interrupts the worker, which checks the
 * flag between files and before applying, and a cancelled run reports no failure.
 */
package xyz.telmelix.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xyz.telmelix.config.SyncConfig;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.restarter.ClientRestarter;
import xyz.telmelix.sync.SyncEngine;
import xyz.telmelix.sync.SyncPlan;

public class TelmeLixScreen extends Screen {
    private static final Logger LOGGER = LogManager.getLogger(TelmeLixScreen.class);

    private final Screen previousScreen;
    private final SyncPlan plan;
    private final SyncConfig config;

    // Download state
    private volatile String currentFileName = "Preparing download...";
    private volatile int currentFileIndex = 0;
    private volatile int totalFiles = 0;
    private volatile long currentFileBytes = 0L;
    private volatile long currentFileTotal = 0L;
    private volatile long overallBytesRead = 0L;
    private volatile long overallTotalBytes = 0L;
    private volatile long currentSpeedBytes = 0L;
    private volatile boolean isDone = false;
    private volatile boolean isFailed = false;
    private volatile String errorMessage = "";
    private volatile boolean isCancelled = false;

    /**
     * Stays null until the first init. The null check in init keeps later init calls, such as
     * after a resize, from starting a second download.
     */
    private Thread downloadThread;

    public TelmeLixScreen(Screen previousScreen, SyncPlan plan, SyncConfig config) {
        super(Component.literal("TelmeLix - Server Sync"));
        this.previousScreen = previousScreen;
        this.plan = plan;
        this.config = config;
        // Fixed from the plan at construction. These feed the file counter and the percentage.
        this.totalFiles = plan.filesToDownload().size();
        this.overallTotalBytes = plan.totalDownloadBytes();
    }

    @Override
    protected void init() {
        super.init();

        // Cancel button
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(this.width / 2 - 60, this.height - 36, 120, 20).build());

        // Start background download
        if (this.downloadThread == null && !this.isDone && !this.isFailed) {
            startDownloadThread();
        }
    }

    /** Cancel and Escape both end here, so nothing is applied once the screen closes. */
    @Override
    public void onClose() {
        this.isCancelled = true;
        if (this.downloadThread != null) {
            this.downloadThread.interrupt();
        }
        // The earlier screen returns at once, even while a file may still be transferring.
        this.minecraft.setScreen(previousScreen);
    }

    private void startDownloadThread() {
        this.downloadThread = new Thread(() -> {
            Path stagingDir = ClientRestarter.getStagingDir();
            try {
                Files.createDirectories(stagingDir);

                long baseBytes = 0L;
                for (int i = 0; i < plan.filesToDownload().size(); i++) {
                    // Checked only between files. A file already in progress runs on unless the
                    // download call reacts to the interrupt.
                    if (isCancelled) return;

                    SyncFileEntry entry = plan.filesToDownload().get(i);
                    currentFileIndex = i + 1;
                    currentFileName = entry.path();
                    currentFileBytes = 0L;
                    currentFileTotal = entry.size();

                    // Each manifest path must resolve inside the staging directory. A path that
                    // escapes it throws and fails the whole download.
                    Path targetStaging = resolveInside(stagingDir, entry.path());

                    // baseBytes is the byte offset of this file within the whole plan. For example,
                    // earlier files of 3 MB and 5 MB give the third file a base of 8 MB.
                    SyncEngine.downloadFile(entry, config.baseUrl, targetStaging,
                            (bytesRead, fileTotal, totalOverall, speed) -> {
                        this.currentFileBytes = bytesRead;
                        this.currentFileTotal = fileTotal;
                        this.overallBytesRead = totalOverall;
                        this.currentSpeedBytes = speed;
                    }, baseBytes);

                    // Advances by the manifest's declared size, not by the bytes actually
                    // received.
                    baseBytes += entry.size();
                }

                // Setting isDone switches render to the completion message during the pause below.
                isDone = true;
                currentFileName = "Sync complete! Applying updates and restarting...";
                Thread.sleep(1200); // Display completed status briefly

                if (!isCancelled) {
                    ClientRestarter.applySyncAndRestart(plan);
                }
            } catch (Throwable t) {
                // The interrupt from onClose can surface here, for example from the sleep, so a
                // cancelled run exits without showing an error.
                if (isCancelled) return;
                LOGGER.error("TelmeLix: Download failed", t);
                isFailed = true;
                // Falls back to a fixed text because some exceptions carry no message.
                errorMessage = t.getMessage() != null ? t.getMessage() : "Unknown error during download";
            }
        }, "TelmeLix-Downloader");
        // Daemon, so a download still running does not keep the JVM alive when the game exits.
        this.downloadThread.setDaemon(true);
        this.downloadThread.start();
    }

    /**
     * Normalizing collapses ".." segments before the prefix test. For example, "../x.jar" lands
     * outside the staging root and is rejected. "." resolves to the root itself, which is also
     * rejected because it names no file.
     */
    private static Path resolveInside(Path base, String relative) throws IOException {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(relative).normalize();
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new IOException("Invalid file path in manifest: " + relative);
        }
        return resolved;
    }

    /**
     * Draws one of three states per frame. Failure takes precedence over done, and done over
     * progress, each branch returning early.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Draw header
        guiGraphics.drawCenteredString(this.font, "§6§lTelmeLix§r §7- §fDemo Server Synchronizer", this.width / 2, 25, 0xFFFFAA00);
        guiGraphics.drawCenteredString(this.font, "§7Updating mods & configs from §b" + config.baseUrl, this.width / 2, 40, 0xFFAAAAAA);

        // Progress area container
        int boxWidth = Math.min(380, this.width - 40);
        int boxX = (this.width - boxWidth) / 2;
        int boxY = 65;
        int boxHeight = 115;

        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xAA111118);
        guiGraphics.renderOutline(boxX, boxY, boxWidth, boxHeight, 0xFF4488EE);

        if (isFailed) {
            // Failure state
            guiGraphics.drawCenteredString(this.font, "§c§l✖ Synchronization Failed!", this.width / 2, boxY + 20, 0xFFFF5555);
            String err = errorMessage;
            // Trims to 30 pixels under the box width before the ellipsis is appended, leaving room
            // for the dots.
            if (this.font.width(err) > boxWidth - 20) {
                err = this.font.plainSubstrByWidth(err, boxWidth - 30) + "...";
            }
            guiGraphics.drawCenteredString(this.font, "§e" + err, this.width / 2, boxY + 45, 0xFFFFFF55);
            guiGraphics.drawCenteredString(this.font, "§7Click Cancel to return to server list.", this.width / 2, boxY + 70, 0xFFAAAAAA);
            return;
        }

        if (isDone) {
            // Complete state
            guiGraphics.drawCenteredString(this.font, "§a§l✔ All files downloaded and verified!", this.width / 2, boxY + 30, 0xFF55FF55);
            guiGraphics.drawCenteredString(this.font, "§eRestarting Minecraft to apply updates...", this.width / 2, boxY + 55, 0xFFFFAA00);
            return;
        }

        // Active download progress
        // 1. File header
        String fileText = "Downloading file (" + currentFileIndex + "/" + totalFiles + "): §f" + currentFileName;
        if (this.font.width(fileText) > boxWidth - 20) {
            fileText = this.font.plainSubstrByWidth(fileText, boxWidth - 30) + "...";
        }
        guiGraphics.drawString(this.font, fileText, boxX + 10, boxY + 12, 0xFFE0E0E0, false);

        // 2. Total overall progress bar
        float overallProgress = overallTotalBytes > 0L ? (float) overallBytesRead / overallTotalBytes : 0.0f;
        overallProgress = Math.max(0.0f, Math.min(1.0f, overallProgress));

        int barX = boxX + 10;
        int barY = boxY + 32;
        int barWidth = boxWidth - 20;
        int barHeight = 14;

        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF222228);
        int filledWidth = (int) (barWidth * overallProgress);
        guiGraphics.fill(barX, barY, barX + filledWidth, barY + barHeight, 0xFF3399FF);
        guiGraphics.renderOutline(barX, barY, barWidth, barHeight, 0xFF55AAFF);

        // Overall progress text inside bar
        String percentText = ((int)(overallProgress * 100f)) + "%";
        guiGraphics.drawCenteredString(this.font, percentText, barX + barWidth / 2, barY + 3, 0xFFFFFFFF);

        // 3. Statistics
        String stats = SyncPlan.formatBytes(overallBytesRead) + " / " + SyncPlan.formatBytes(overallTotalBytes);
        String speedText = "Speed: §b" + SyncPlan.formatBytes(currentSpeedBytes) + "/s";
        
        guiGraphics.drawString(this.font, "§7Total: §f" + stats, boxX + 10, boxY + 56, 0xFFCCCCCC, false);
        // Right-aligned by measuring the text, ten pixels in from the box edge.
        guiGraphics.drawString(this.font, speedText, boxX + boxWidth - this.font.width(speedText) - 10, boxY + 56, 0xFFCCCCCC, false);

        // 4. Count status
        if (plan.relativePathsToDelete().size() > 0) {
            guiGraphics.drawString(this.font, "§8↳ " + plan.relativePathsToDelete().size() + " old server files will be replaced", boxX + 10, boxY + 74, 0xFFAAAAAA, false);
        }

        // Instructions
        guiGraphics.drawCenteredString(this.font, "§eDo not close the game while downloading...", this.width / 2, boxY + 95, 0xFFFFAA00);
    }
}
