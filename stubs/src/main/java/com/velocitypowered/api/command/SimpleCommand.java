// Stand-in for Velocity API's SimpleCommand (the Velocity API is in no reachable registry).
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {
    interface Invocation extends CommandInvocation<String[]> {
        String alias();
    }
}
