// Stand-in for the Paper server: the task queue the server's tick runs. Async tasks run on their
// tick too, one after another on the ticking thread, so a session's output stays in order.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final Map<Integer, CraftTask> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    private final class CraftTask implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        CraftTask(int id, Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        // Paper throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // A period of 0 gives a one-shot task in this stub, whereas Paper treats 0 as repeating
        // every tick.
        CraftTask t = new CraftTask(nextId++, plugin, task, sync, delay, period <= 0 ? -1 : period);
        tasks.put(t.id, t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, period); }
    /**
     * Paper runs async tasks on a worker pool; this stub queues them like sync tasks, so they run
     * inside mainThreadHeartbeat on the ticking thread.
     */
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    private synchronized void cancelTask(int taskId) {
        CraftTask t = tasks.remove(taskId);
        if (t != null) t.cancelled = true;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(t -> {
            if (t.owner == plugin) t.cancelled = true;
            return t.cancelled;
        });
    }

    /** Advances to the given tick and runs every task due by then, in the order they were scheduled. */
    public void mainThreadHeartbeat(long tick) {
        List<CraftTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            for (CraftTask t : tasks.values()) if (t.due <= tick) due.add(t);
        }
        for (CraftTask t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e);
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.due = tick + t.period;
                else tasks.remove(t.id);
            }
        }
    }
}
