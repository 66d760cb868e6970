// Stand-in for Velocity API's PostOrder (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
