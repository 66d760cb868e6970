// The stand-in server's BukkitScheduler: tasks by tick; sync ones on the main thread, async ones on threads.
package standin.spigot;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds tasks in one list and runs those that are due only when tick() is called: sync ones inline
 * and async ones on a daemon pool. Unlike Bukkit, a repeating task given period 0 runs once and is
 * dropped, where Bukkit repeats it every tick.
 */
final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final PrintStream err;
    private volatile long tick;

    Scheduler(PrintStream err) {
        this.err = err;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable run;
        final boolean sync;
        final long period;
        volatile long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, boolean sync, long delay, long period) {
            this.owner = owner;
            this.run = run;
            this.sync = sync;
            this.period = period;
            this.next = tick + Math.max(1, delay);
            tasks.add(this);
        }

        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }

        void run() {
            try {
                run.run();
            } catch (Throwable t) {
                err.println("Task #" + id + " of " + owner.getName() + " failed: " + t);
                t.printStackTrace(err);
            }
        }
    }

    /** One tick: due sync tasks run here, due async ones on threads, awaited (bar ProtocolLib's endless workers). */
    void tick() {
        long now = ++tick;
        List<Future<?>> started = new ArrayList<>();
        for (Task task : tasks) {
            if (task.cancelled) tasks.remove(task);
            if (task.cancelled || task.next > now) continue;
            if (task.period > 0) task.next = now + task.period;
            else tasks.remove(task);
            if (task.sync) task.run();
            else if (task.owner.getName().equals("ProtocolLib")) pool.submit(task::run);
            else started.add(pool.submit(task::run));
        }
        for (Future<?> future : started) {
            try {
                future.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                err.println("An async task is still running: " + e);
            }
        }
    }

    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return new Task(plugin, task, true, delay, 0).id; }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return new Task(plugin, task, true, delay, period).id; }
    @Override public void cancelTask(int taskId) { tasks.forEach(t -> { if (t.id == taskId) t.cancel(); }); }
    @Override public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner.equals(plugin)) t.cancel(); }); }
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return new Task(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return new Task(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return new Task(plugin, task, true, delay, period); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return new Task(plugin, task, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return new Task(plugin, task, false, delay, period); }
}
