// Stand-in for Velocity API's PluginMessageEvent (the Velocity API is in no reachable registry).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    /**
     * No source or target, unlike Velocity's event, which carries both.
     */
    public PluginMessageEvent(ChannelIdentifier identifier, byte[] data) {
        this.identifier = identifier;
        this.data = data.clone();
    }

    @Override
    public ForwardResult getResult() {
        return result;
    }

    /**
     * Null is stored here, unlike Velocity, which rejects it.
     */
    @Override
    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    public static final class ForwardResult implements ResultedEvent.Result {
        private static final ForwardResult ALLOWED = new ForwardResult(true);
        private static final ForwardResult DENIED = new ForwardResult(false);
        private final boolean status;

        private ForwardResult(boolean status) {
            this.status = status;
        }

        @Override
        public boolean isAllowed() {
            return status;
        }

        public static ForwardResult forward() {
            return ALLOWED;
        }

        public static ForwardResult handled() {
            return DENIED;
        }
    }
}
