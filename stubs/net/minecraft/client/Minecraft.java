// Stand-in for Minecraft, the host game, which no registry here serves.
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * The client: an executor for the client thread, and the screen it shows. Whoever runs the
 * client loop calls runTick until stop is called.
 */
public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    public final Font font = new Font();
    public volatile Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues the task for the client thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 427, 240);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * One pass of the client loop: runs the queued tasks, then renders the current screen and
     * returns the text lines it drew, top to bottom.
     */
    public List<String> runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        GuiGraphics graphics = new GuiGraphics();
        Screen current = screen;
        if (current != null) {
            current.render(graphics, 0, 0, 0f);
        }
        return graphics.lines();
    }
}
