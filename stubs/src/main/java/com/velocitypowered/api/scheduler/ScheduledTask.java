// Stand-in for Velocity API's ScheduledTask (the Velocity API is in no reachable registry).
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
