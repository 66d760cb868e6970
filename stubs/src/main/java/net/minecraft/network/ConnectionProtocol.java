// Stand-in for Minecraft's ConnectionProtocol (ProtocolLib's packet registry names it).
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN
}
