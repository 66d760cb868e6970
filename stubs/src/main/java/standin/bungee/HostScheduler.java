// Stand-in for BungeeCord's TaskScheduler: tasks run on the host's thread on a virtual clock; async
// tasks run right after the typed line that started them, timed ones as `wait` moves the clock.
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
            try {
                task.task.run();
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
            synchronized (this) {
                task.due += task.period;
                if (task.period > 0 && !task.cancelled) queue.add(task);
            }
        }
        now = until;
    }

    private synchronized Task next(long until) {
        while (!queue.isEmpty() && queue.peek().due <= until) {
            Task task = queue.poll();
            now = Math.max(now, task.due);
            if (!task.cancelled) return task;
        }
        return null;
    }

    @Override public synchronized void cancel(int id) { queue.stream().filter(t -> t.id == id).forEach(Task::cancel); }
    @Override public void cancel(ScheduledTask task) { task.cancel(); }
    @Override public synchronized int cancel(Plugin plugin) {
        queue.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        return (int) queue.stream().filter(t -> t.owner == plugin).count();
    }
    @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, TimeUnit.MILLISECONDS); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return schedule(owner, task, delay, 0, unit); }
    @Override public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task, now + unit.toMillis(delay), unit.toMillis(period));
        queue.add(t);
        return t;
    }
    @Override public Unsafe unsafe() { return Plugin::getExecutorService; }
}
