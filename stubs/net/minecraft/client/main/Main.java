// Stand-in for the game's launcher and its mod loader (Minecraft and NeoForge), which no registry
// here serves. It loads the mod as NeoForge would and runs a text client in place of the game window.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.spongepowered.asm.mixin.injection.Inject;

import xyz.telmelix.TelmeLix;

public final class Main {
    private static boolean mixinsApplied;

    /**
     * Usage: Main [gameDir]. Typed lines: /command (run as an operator), connect host[:port],
     * click label (a button of the current screen), escape (the Escape key), quit.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        // Takes the game directory as its only, optional, positional argument, where Minecraft's
        // own Main parses named options such as --gameDir.
        CommandDispatcher<CommandSourceStack> dispatcher = start(Path.of(args.length > 0 ? args[0] : ""));
        Minecraft minecraft = Minecraft.getInstance();

        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String typed = line.trim();
                    minecraft.execute(() -> handle(typed, dispatcher, minecraft));
                }
            } catch (IOException e) {
                System.out.println("Input closed: " + e.getMessage());
            }
        }, "Launcher-Input");
        input.setDaemon(true);
        input.start();

        List<String> shown = null;
        while (minecraft.isRunning()) {
            List<String> frame = minecraft.runTick();
            if (!frame.equals(shown)) {
                shown = frame;
                (frame.isEmpty() ? List.of("(no screen)") : frame).forEach(line -> System.out.println("  | " + line));
            }
            Thread.sleep(250);
        }
        System.exit(0);
    }

    /**
     * Does the loader's part: sets the game directory, constructs the mod with its mod bus, applies
     * its mixins and fires RegisterCommandsEvent on the game bus with a new dispatcher.
     */
    public static CommandDispatcher<CommandSourceStack> start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        new TelmeLix(BusBuilder.builder().build());
        // Mixins are hooked in here by reflection after the mod is constructed, unlike Mixin,
        // which rewrites the target classes' bytecode as they load.
        applyMixins();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * Reads the mixin configs that neoforge.mods.toml names and hooks each client mixin's @Inject
     * method at HEAD of startConnecting into ConnectScreen. Mixins are applied once per process.
     */
    private static synchronized void applyMixins() throws Exception {
        if (mixinsApplied) {
            return;
        }
        mixinsApplied = true;
        Matcher config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"").matcher(readResource("META-INF/neoforge.mods.toml"));
        while (config.find()) {
            JsonObject mixins = JsonParser.parseString(readResource(config.group(1))).getAsJsonObject();
            // Only the config's client list is read, whereas Mixin also applies the classes named
            // in its mixins list.
            for (JsonElement name : mixins.getAsJsonArray("client")) {
                Class<?> mixin = Class.forName(mixins.get("package").getAsString() + "." + name.getAsString());
                for (Method method : mixin.getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    // Only @Inject methods at HEAD of startConnecting are hooked and any other
                    // injector is skipped, where Mixin would apply it.
                    if (inject != null && inject.method()[0].startsWith("startConnecting(")
                            && inject.at()[0].value().equals("HEAD")) {
                        method.setAccessible(true);
                        ConnectScreen.injectAtHead((arguments, ci) -> {
                            Object[] withCallback = Arrays.copyOf(arguments, arguments.length + 1);
                            withCallback[arguments.length] = ci;
                            try {
                                method.invoke(null, withCallback);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                throw new IllegalStateException("Mixin " + method + " failed", e);
                            }
                        });
                    }
                }
            }
        }
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void handle(String line, CommandDispatcher<CommandSourceStack> dispatcher, Minecraft minecraft) {
        String[] words = line.split(" +", 2);
        String argument = words.length > 1 ? words[1] : "";
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), new CommandSourceStack(4,
                        message -> System.out.println("[Chat] " + message.getString())));
            } else if (words[0].equals("connect")) {
                ConnectScreen.startConnecting(minecraft.screen, minecraft, ServerAddress.parseString(argument),
                        new ServerData(argument), false, null);
            } else if (words[0].equals("click")) {
                if (minecraft.screen == null || !minecraft.screen.press(argument)) {
                    System.out.println("No button '" + argument + "' on this screen");
                }
            } else if (line.equals("escape")) {
                if (minecraft.screen != null) {
                    minecraft.screen.keyPressed(256, 0, 0);
                }
            } else if (line.equals("quit")) {
                minecraft.stop();
            } else if (!line.isEmpty()) {
                System.out.println("Type /<command>, connect <host[:port]>, click <label>, escape or quit");
            }
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
        }
    }
}
