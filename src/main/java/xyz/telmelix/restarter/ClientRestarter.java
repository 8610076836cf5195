/*
 * Applies a computed sync plan in a fixed order: it updates the managed-file registry, writes a
 * delete list and a platform-specific script into the game directory, launches that script as a
 * separate process and finally asks the client to stop. The script polls until this JVM's PID is
 * gone. It then moves each listed file into a backup directory, copies everything from the staging
 * directory over the game directory and deletes the staging directory. Plan paths must resolve
 * strictly inside the game directory before they are recorded or listed.
 */
package xyz.telmelix.restarter;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xyz.telmelix.managed.ManagedRegistry;
import xyz.telmelix.model.SyncFileEntry;
import xyz.telmelix.sync.SyncPlan;

/**
 * Spawns a detached batch/bash script that applies staged downloads and
 * removes obsolete files after the game client has stopped.
 */
public final class ClientRestarter {

    private static final Logger LOGGER = LogManager.getLogger(ClientRestarter.class);

    /**
     * Downloaded files are expected here under their relative paths, because the script copies
     * this directory's contents recursively onto the game directory.
     */
    public static Path getStagingDir() {
        return FMLPaths.GAMEDIR.get().resolve(".mumdaly_sync_staging");
    }

    /**
     * Obsolete files are moved here flat, without their subdirectories.
     */
    public static Path getBackupDir() {
        return FMLPaths.GAMEDIR.get().resolve(".sync_backup");
    }

    /**
     * Order matters: the registry is updated and the script is written before the process is
     * spawned, and the client is stopped last so the script's wait loop has a live PID to watch.
     * Exceptions from file writes or process start propagate before the client is stopped.
     */
    public static void applySyncAndRestart(SyncPlan plan) throws Exception {
        // Absolute, normalized paths give isInsideGameDir a stable prefix to compare, and they are
        // embedded verbatim in the script.
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path stagingDir = getStagingDir().toAbsolutePath().normalize();
        Path backupDir = getBackupDir().toAbsolutePath().normalize();

        // Ensure backup directory exists
        Files.createDirectories(backupDir);

        // 1. Record downloaded files in the managed registry
        ManagedRegistry registry = ManagedRegistry.getInstance();
        // Entries that fail the containment check are skipped and never recorded as managed.
        for (SyncFileEntry entry : plan.filesToDownload()) {
            if (!isInsideGameDir(gameDir, entry.path())) {
                LOGGER.warn("TelmeLix: Ignoring file outside the game directory: {}", entry.path());
                continue;
            }
            registry.recordSynced(entry.path(), entry.modId(), entry.sha256());
        }
        // Paths to delete are dropped from the registry now, and the files themselves are moved
        // away later by the script.
        for (String delPath : plan.relativePathsToDelete()) {
            registry.remove(delPath);
        }
        registry.save();

        // 2. Prepare delete-list file for the detached script
        Path deleteListFile = gameDir.resolve(".mumdaly_delete_list.txt");
        // Only contained paths reach the list the script reads; the others are logged and left in
        // place.
        List<String> deleteLines = new ArrayList<>();
        for (String delPath : plan.relativePathsToDelete()) {
            if (isInsideGameDir(gameDir, delPath)) {
                deleteLines.add(delPath);
            } else {
                LOGGER.warn("TelmeLix: Ignoring deletion outside the game directory: {}", delPath);
            }
        }
        // Writes one path per line, the format both scripts read line by line; this is why
        // isInsideGameDir rejects paths containing CR or LF.
        Files.write(deleteListFile, deleteLines);

        // 3. Compose platform-specific shell/batch script
        long pid = ProcessHandle.current().pid();
        // Any os.name containing "win" selects the batch script; every other system gets the bash
        // script.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

        LOGGER.info("TelmeLix: Spawning detached restarter process (PID={})...", pid);

        if (isWindows) {
            Path scriptFile = gameDir.resolve(".mumdaly_restarter.bat");
            String batContent = buildWindowsRestarterScript(gameDir, stagingDir, backupDir, deleteListFile, pid);
            // The script is written to disk first, then launched through cmd's start /min in a
            // separate minimized window, with the game directory as the working directory.
            Files.writeString(scriptFile, batContent);

            // Run detached background process that waits for current game PID to die
            new ProcessBuilder("cmd.exe", "/c", "start", "/min", scriptFile.toString())
                    .directory(gameDir.toFile())
                    .start();
        } else {
            Path scriptFile = gameDir.resolve(".mumdaly_restarter.sh");
            String shContent = buildUnixRestarterScript(gameDir, stagingDir, backupDir, deleteListFile, pid);
            Files.writeString(scriptFile, shContent);
            // The script is passed to bash explicitly, so it runs whether or not the execute bit
            // was set.
            scriptFile.toFile().setExecutable(true);

            // Run detached background process
            new ProcessBuilder("bash", scriptFile.toString())
                    .directory(gameDir.toFile())
                    .start();
        }

        // 4. Close current game process
        LOGGER.info("TelmeLix: Stopping Minecraft client...");
        // stop() is queued through execute so it runs on the client thread; the script's wait loop
        // then sees the PID disappear once the JVM exits.
        Minecraft.getInstance().execute(() -> {
            Minecraft.getInstance().stop();
        });
    }

    /**
     * Rejects null, blank and multi-line paths, then resolves the path against the absolute game
     * directory and normalizes it. For example, mods/a.jar passes, while ../x, mods/../.. and .
     * fail because they normalize outside the game directory or to the directory itself. An
     * absolute path resolves to itself and passes only if it already lies inside.
     */
    private static boolean isInsideGameDir(Path gameDir, String relativePath) {
        if (relativePath == null || relativePath.isBlank()
                || relativePath.indexOf('\n') >= 0 || relativePath.indexOf('\r') >= 0) {
            return false;
        }
        try {
            Path target = gameDir.resolve(relativePath).normalize();
            return target.startsWith(gameDir) && !target.equals(gameDir);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Builds a CRLF batch script in which tasklist, filtered by PID, is piped into find;
     * errorlevel 0 means the process still exists, so the loop sleeps one second and retries.
     * After a further two-second pause, each existing file named in the delete list is moved to
     * the backup directory and the list is deleted. Staged files are then copied with Copy-Item
     * -Recurse -Force, and the staging directory is removed. %%F is the doubled for-loop variable
     * syntax batch files require, and all output goes to a log file in the game directory.
     */
    private static String buildWindowsRestarterScript(Path gameDir, Path stagingDir, Path backupDir, Path deleteList, long pid) {
        return "@echo off\r\n" +
                "title TelmeLix Auto-Restarter\r\n" +
                "setlocal enabledelayedexpansion\r\n" +
                "set LOGFILE=\"" + gameDir.toString() + "\\.mumdaly_restarter.log\"\r\n" +
                "echo [%DATE% %TIME%] Waiting for Minecraft (PID " + pid + ") to terminate... > %LOGFILE%\r\n" +
                ":waitloop\r\n" +
                "tasklist /fi \"PID eq " + pid + "\" 2>NUL | find \"" + pid + "\" >NUL\r\n" +
                "if not errorlevel 1 (\r\n" +
                "    timeout /t 1 /nobreak >nul\r\n" +
                "    goto waitloop\r\n" +
                ")\r\n" +
                "echo [%DATE% %TIME%] Minecraft closed. Waiting 2 seconds for file handles to unlock... >> %LOGFILE%\r\n" +
                "timeout /t 2 /nobreak >nul\r\n" +
                "\r\n" +
                ":: Remove obsolete server files\r\n" +
                "if exist \"" + deleteList.toString() + "\" (\r\n" +
                "    for /f \"usebackq delims=\" %%F in (\"" + deleteList.toString() + "\") do (\r\n" +
                "        if exist \"" + gameDir.toString() + "\\%%F\" (\r\n" +
                "            echo [%DATE% %TIME%] Backing up obsolete file: %%F >> %LOGFILE%\r\n" +
                "            move /y \"" + gameDir.toString() + "\\%%F\" \"" + backupDir.toString() + "\\\" >> %LOGFILE% 2>&1\r\n" +
                "        )\r\n" +
                "    )\r\n" +
                "    del /f /q \"" + deleteList.toString() + "\" >nul 2>&1\r\n" +
                ")\r\n" +
                "\r\n" +
                ":: Copy staged files into place with PowerShell retry\r\n" +
                "if exist \"" + stagingDir.toString() + "\" (\r\n" +
                "    echo [%DATE% %TIME%] Copying staged files from " + stagingDir.toString() + " to " + gameDir.toString() + "... >> %LOGFILE%\r\n" +
                "    powershell -NoProfile -ExecutionPolicy Bypass -Command \"Copy-Item -Path '" + stagingDir.toString() + "\\*' -Destination '" + gameDir.toString() + "' -Recurse -Force\" >> %LOGFILE% 2>&1\r\n" +
                "    timeout /t 1 /nobreak >nul\r\n" +
                "    rd /s /q \"" + stagingDir.toString() + "\" >> %LOGFILE% 2>&1\r\n" +
                ")\r\n" +
                "\r\n" +
                "echo [%DATE% %TIME%] Sync complete! >> %LOGFILE%\r\n" +
                "exit\r\n";
    }

    /**
     * Builds the bash equivalent: kill -0 only tests whether the PID still exists, so the loop
     * sleeps one second per pass until the client has exited. Blank lines in the delete list are
     * skipped, and only regular files are moved, so listed directories stay in place. IFS= and
     * read -r keep leading spaces and backslashes in each path intact.
     */
    private static String buildUnixRestarterScript(Path gameDir, Path stagingDir, Path backupDir, Path deleteList, long pid) {
        return "#!/usr/bin/env bash\n" +
                "LOGFILE=\"" + gameDir.toString() + "/.mumdaly_restarter.log\"\n" +
                "echo \"$(date) Waiting for Minecraft (PID " + pid + ") to close...\" > \"$LOGFILE\"\n" +
                "while kill -0 " + pid + " 2>/dev/null; do\n" +
                "    sleep 1\n" +
                "done\n" +
                "echo \"$(date) Minecraft closed. Waiting 2s for file lock release...\" >> \"$LOGFILE\"\n" +
                "sleep 2\n" +
                "\n" +
                "if [ -f \"" + deleteList.toString() + "\" ]; then\n" +
                "    while IFS= read -r line; do\n" +
                "        if [ -n \"$line\" ] && [ -f \"" + gameDir.toString() + "/$line\" ]; then\n" +
                "            echo \"$(date) Backing up: $line\" >> \"$LOGFILE\"\n" +
                "            mv \"" + gameDir.toString() + "/$line\" \"" + backupDir.toString() + "/\" >> \"$LOGFILE\" 2>&1\n" +
                "        fi\n" +
                "    done < \"" + deleteList.toString() + "\"\n" +
                "    rm -f \"" + deleteList.toString() + "\"\n" +
                "fi\n" +
                "\n" +
                "if [ -d \"" + stagingDir.toString() + "\" ]; then\n" +
                "    echo \"$(date) Copying staged files...\" >> \"$LOGFILE\"\n" +
                "    cp -rf \"" + stagingDir.toString() + "\"/* \"" + gameDir.toString() + "/\" >> \"$LOGFILE\" 2>&1\n" +
                "    rm -rf \"" + stagingDir.toString() + "\" >> \"$LOGFILE\" 2>&1\n" +
                "fi\n" +
                "\n" +
                "echo \"$(date) Sync complete!\" >> \"$LOGFILE\"\n" +
                "exit 0\n";
    }
}
