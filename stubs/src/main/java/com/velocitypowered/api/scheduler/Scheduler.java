// Stand-in for Velocity API's Scheduler (the Velocity API is in no reachable registry).
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
