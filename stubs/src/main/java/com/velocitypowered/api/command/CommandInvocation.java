// Stand-in for Velocity API's CommandInvocation (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {
    CommandSource source();

    T arguments();
}
