// Stand-in for the Velocity proxy's TabCompleteResponsePacket (the Velocity API is in no reachable registry).
package com.velocitypowered.proxy.protocol.packet;

import java.util.ArrayList;
import java.util.List;

public class TabCompleteResponsePacket {
    private final List<Offer> offers = new ArrayList<>();

    public List<Offer> getOffers() {
        return offers;
    }

    public static class Offer {
        private final String text;

        public Offer(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
