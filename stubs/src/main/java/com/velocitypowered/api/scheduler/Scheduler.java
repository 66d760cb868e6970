// Stand-in for Velocity API's Scheduler (the Velocity API is in no reachable registry).
package com.velocitypowered.api.scheduler;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        ScheduledTask schedule();
    }
}
