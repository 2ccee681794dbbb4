// Stand-in for the Paper/Bukkit API: a scheduler that counts ticks. Sync tasks run on the ticking thread; async
// ones run on a one-thread pool, and the host waits for them after each tick and console line.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, long delay, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.async = async;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (RuntimeException | LinkageError e) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    private synchronized BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        Task task = new Task(nextId++, plugin, body, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, true);
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            for (Task task : tasks) if (task.plugin == plugin) task.cancelled = true;
        }
    }

    /** Advances one tick: due sync tasks run here, due async ones go to the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    // A period of zero or less makes the task run once here, while the server
                    // treats a period of zero as one tick and repeats the task.
                    if (task.period > 0) task.nextRun = currentTick + task.period; else task.cancelled = true;
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                synchronized (running) { running.add(pool.submit(task::run)); }
            } else {
                task.run();
            }
        }
        // Each tick waits up to 30 seconds for each async task, cancelling one that runs over, so
        // async work ends within the tick that started it; on the server, async tasks run
        // alongside later ticks.
        awaitAsync();
    }

    /** Waits for the async work handed to the pool so far. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return;
                next = running.get(0);
            }
            try {
                next.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                next.cancel(true);
            }
        }
    }

    /** Lets the pool finish what it holds, then stops it. */
    public void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
