// Stand-in for BungeeCord's TaskScheduler, on a virtual clock: async tasks run after the typed line, timed ones on `wait`.
package standin.bungee;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class HostScheduler implements TaskScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : a.id - b.id);
    private long now;
    private int ids;

    private class Task implements ScheduledTask {
        final int id = ++ids;
        final Plugin owner;
        final Runnable task;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable task, long due, long period) {
            this.owner = owner;
            this.task = task;
            this.due = due;
            this.period = period;
        }

        public int getId() { return id; }
        public Plugin getOwner() { return owner; }
        public Runnable getTask() { return task; }
        public void cancel() { cancelled = true; }
    }

    /** Runs every task due up to now + ms, in due order, then sets the clock there. */
    public void advance(long ms) {
        long until = now + ms;
        for (Task task; (task = next(until)) != null; ) {
            task.task.run();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) queue.add(task);
            }
        }
        now = until;
    }

    private synchronized Task next(long until) {
        while (!queue.isEmpty() && queue.peek().due <= until) {
            Task task = queue.poll();
            now = task.due;
            task.due += task.period;
            if (!task.cancelled) return task;
        }
        return null;
    }

    /**
     * An id with no queued task is silently ignored here, while BungeeCord's own scheduler rejects
     * it with an IllegalArgumentException.
     */
    public synchronized void cancel(int id) { queue.forEach(t -> t.cancelled |= t.id == id); }
    public void cancel(ScheduledTask task) { task.cancel(); }
    public synchronized int cancel(Plugin plugin) {
        int n = queue.size();
        queue.removeIf(t -> t.owner == plugin);
        return n - queue.size();
    }
    /**
     * The task does not start on a pool thread as in BungeeCord; it runs on whichever thread next
     * calls advance.
     */
    public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, TimeUnit.MILLISECONDS); }
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return schedule(owner, task, delay, 0, unit); }
    public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task, now + unit.toMillis(delay), unit.toMillis(period));
        queue.add(t);
        return t;
    }
    public Unsafe unsafe() { return Plugin::getExecutorService; }
}
