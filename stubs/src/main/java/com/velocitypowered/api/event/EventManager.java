// Stand-in for Velocity API's EventManager (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {
    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
