// Stand-in for Velocity API's ProxyInitializeEvent (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
