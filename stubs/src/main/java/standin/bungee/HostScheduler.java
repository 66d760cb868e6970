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

        Task(Plugin owner, Runnable task, long delay, long period) {
            this.owner = owner;
            this.task = task;
            this.due = now + delay;
            this.period = period;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Runs every task due up to now + ms (in due order), then sets the clock there. */
    public void advance(long ms) {
        long until = now + ms;
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > until) break;
                queue.poll();
                if (task.cancelled) continue;
                now = Math.max(now, task.due);
            }
            try {
                task.task.run();
            } catch (Throwable e) {
                System.out.println("[scheduler] task of " + task.owner.getDescription().getName() + " failed: " + e);
                e.printStackTrace(System.out);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.due += task.period;
                    queue.add(task);
                }
            }
        }
        synchronized (this) {
            now = until;
        }
    }

    @Override
    public synchronized void cancel(int id) {
        queue.stream().filter(t -> t.id == id).forEach(Task::cancel);
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public synchronized int cancel(Plugin plugin) {
        int n = 0;
        for (Task t : queue) if (t.owner == plugin && !t.cancelled) {
            t.cancel();
            n++;
        }
        return n;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public synchronized ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task, unit.toMillis(delay), unit.toMillis(period));
        queue.add(t);
        return t;
    }

    @Override
    public Unsafe unsafe() {
        return plugin -> plugin.getExecutorService();
    }
}
