// Stand-in for Velocity API's ProtocolVersion (the Velocity API is in no reachable registry).
package com.velocitypowered.api.network;

public enum ProtocolVersion {
    UNKNOWN(-1), MINECRAFT_1_8(47), MINECRAFT_1_12_2(340), MINECRAFT_1_13(393), MINECRAFT_1_16_5(754),
    MINECRAFT_1_18_2(758), MINECRAFT_1_19(759), MINECRAFT_1_19_1(760), MINECRAFT_1_19_3(761),
    MINECRAFT_1_19_4(762), MINECRAFT_1_20(763), MINECRAFT_1_20_2(764);

    private final int protocol;

    ProtocolVersion(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * Unlisted numbers Velocity knows, such as 404, give UNKNOWN in this stub.
     */
    public static ProtocolVersion getProtocolVersion(int protocol) {
        for (ProtocolVersion version : values()) {
            if (version.protocol == protocol) {
                return version;
            }
        }
        return UNKNOWN;
    }
}
