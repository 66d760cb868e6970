// Stand-in for Protocolize's Direction: UPSTREAM is the client's connection, DOWNSTREAM the server's.
package dev.simplix.protocolize.api;

public enum Direction {
    UPSTREAM,
    DOWNSTREAM
}
