// Stands in for the Bukkit server API: org.bukkit.scheduler.BukkitScheduler (sync tasks run in tick order on the main thread; async ones on worker threads).
package org.bukkit.scheduler;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async worker");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    /** Runs on the main thread at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    /** Runs on the main thread after delay ticks (0 and 1 both mean the next tick). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task t = new Task(check(plugin), task, true, currentTick + Math.max(1, delay));
        synchronized (queue) {
            queue.add(t);
        }
        return t;
    }

    /** Runs on a worker thread, now. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(check(plugin), task, false, currentTick);
        // The task is handed to a worker at once, while Bukkit passes async tasks to workers only
        // when the main thread's next tick processes them.
        async.execute(t::run);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            // Only queued sync tasks are dropped, and they are not marked cancelled; Bukkit's
            // cancelTasks also cancels the plug-in's async tasks.
            queue.removeIf(t -> t.owner == plugin);
        }
    }

    // ---- stand-in server side ----

    /** Advances one tick and runs, on the calling thread, the sync tasks now due, in order. */
    public void tick() {
        long now = ++currentTick;
        while (true) {
            Task t;
            synchronized (queue) {
                t = queue.peek();
                if (t == null || t.due > now) return;
                queue.poll();
            }
            if (!t.cancelled) t.run();
        }
    }

    public void shutdown() {
        synchronized (queue) {
            queue.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Plugin check(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        return plugin;
    }

    private final class Task implements BukkitTask, Comparable<Task>, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long due) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
        }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, e);
            }
        }

        @Override public int compareTo(Task o) { return due != o.due ? Long.compare(due, o.due) : Integer.compare(id, o.id); }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }
    }
}
