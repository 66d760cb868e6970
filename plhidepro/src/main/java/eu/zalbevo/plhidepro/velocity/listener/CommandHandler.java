/*
 * Intercepts command packets that clients send through the proxy and decides whether each one
 * reaches the backend. Three nested listeners, one per packet format (keyed, session and legacy
 * chat), all pass the command text without its slash to the shared handle method. handle cancels
 * packets from unregistered players, can lowercase the base command, answers plugin-list commands
 * with a configured message, and otherwise asks CommandBlocker for a verdict that
 * PlayerExecuteCommandEvent listeners may change. The inner classes are non-static, so they are
 * created through a CommandHandler and share its plhide instance.
 */
package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.protocol.packet.chat.keyed.KeyedPlayerCommandPacket;
import com.velocitypowered.proxy.protocol.packet.chat.legacy.LegacyChatPacket;
import com.velocitypowered.proxy.protocol.packet.chat.session.SessionPlayerCommandPacket;

import dev.simplix.protocolize.api.Direction;
import dev.simplix.protocolize.api.listener.AbstractPacketListener;
import dev.simplix.protocolize.api.listener.PacketReceiveEvent;
import dev.simplix.protocolize.api.listener.PacketSendEvent;

import eu.zalbevo.plhidepro.api.event.PlayerExecuteCommandEvent;
import eu.zalbevo.plhidepro.api.group.IGroup;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.miscellaneous.ILogger;
import eu.zalbevo.plhidepro.modifier.CommandBlocker;
import eu.zalbevo.plhidepro.velocity.PlHideProVelocity;

import java.lang.reflect.Field;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class CommandHandler {

   /**
    * Read by all three inner listeners through handle for the player manager, config, logger and
    * event manager.
    */
   private final PlHideProVelocity plhide;
    public CommandHandler (PlHideProVelocity plhide){
        this.plhide = plhide;
    }
    /**
     * Packet listener class for listening operations on keyed player commands
     */
    public class KeyedCommandListener extends AbstractPacketListener<KeyedPlayerCommandPacket>{
        public KeyedCommandListener(){
            super(KeyedPlayerCommandPacket.class, Direction.UPSTREAM, 1);
        }

        @Override
        public void packetReceive(PacketReceiveEvent<KeyedPlayerCommandPacket> event) {
            final KeyedPlayerCommandPacket packet = event.packet();
            // The keyed packet's command is passed without a leading slash, the same form the
            // legacy branch produces by stripping it.
            handle(event,packet.getCommand());
        }

        @Override
        public void packetSend(PacketSendEvent<KeyedPlayerCommandPacket> event) {

        }
    }

    /**
     * Packet listener class for listening operations on session command packets
     */
    public class SessionCommandListener extends AbstractPacketListener<SessionPlayerCommandPacket>{
        public SessionCommandListener(){
            super(SessionPlayerCommandPacket.class, Direction.UPSTREAM, 1);
        }

        @Override
        public void packetReceive(PacketReceiveEvent<SessionPlayerCommandPacket> event) {
            final SessionPlayerCommandPacket packet = event.packet();
            handle(event,packet.getCommand());
        }

        @Override
        public void packetSend(PacketSendEvent<SessionPlayerCommandPacket> event){};
    }

    /**
     * Packet listener class for listening operations on legacy command packets
     */
    public class LegacyCommandListener extends AbstractPacketListener<LegacyChatPacket>{
        public LegacyCommandListener(){
            super(LegacyChatPacket.class, Direction.UPSTREAM, 1);
        }

        @Override
        public void packetReceive(PacketReceiveEvent<LegacyChatPacket> event) {
            final LegacyChatPacket packet = event.packet();
            // Legacy chat packets carry both chat and commands, so only text starting with "/" is
            // handled; for "/pl", substring(1) passes "pl".
            if (packet.getMessage().startsWith("/")){
                handle(event,packet.getMessage().substring(1));
            }
        }

        @Override
        public void packetSend(PacketSendEvent<LegacyChatPacket> event) {

        }
    }

    /**
     * Runs for each upstream command packet; cancelling the event drops the packet, so the backend
     * never receives the command.
     */
    private void handle(PacketReceiveEvent<?> event ,String command) {
        final Player player = event.player().handle();
        // Without a registered PlHidePlayer there is no group to judge the command by, so the
        // command is dropped rather than let through.
        if (!plhide.getPlayerManager().isRegistered(player)){
            event.cancelled(true);
            plhide.getLogger().warn(String.format("Received a command execution request from %s even though the player is not registered. Aborting execution", player.getUsername()));
            return;
        }
        final PlHidePlayer plHidePlayer = plhide.getPlayerManager().getPlHidePlayer(player);
        final IGroup group = plHidePlayer.getGroup();
        // result[0] is the base command; an empty command still yields one element, the empty
        // string, so result[0] always exists.
        String[] result = command.split(" ");

            // Only the first word is lowercased and the words are rejoined with single spaces, so
            // "PL Foo" becomes "pl Foo" in the packet; the local command string and the blocker
            // below still use the original text.
            if (plhide.getConfig().getBoolean("auto_lowercase_base_commands")) {
                result[0] = result[0].toLowerCase();
                final Object packet = event.packet();
                final ILogger logger = plhide.getLogger();
                // Legacy chat packets are not rewritten. The other two have their "command" field
                // set by name through reflection; if that fails, the error is logged and the
                // packet keeps its original casing.
                if (packet instanceof KeyedPlayerCommandPacket || packet instanceof SessionPlayerCommandPacket){
                    try {
                        final Field field = packet.getClass().getDeclaredField("command");
                        field.setAccessible(true);
                        field.set(packet,String.join(" ",result));
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        logger.error("Couldn't lowercase base command for KeyedPlayerCommandPacket. Reason: " + (e.getCause() != null ? e.getCause().getMessage() : null) + " " + e.getMessage());
                    }
                }
            }


        // These names are matched case-insensitively whatever the lowercase option says. Players
        // with the bypass permission get the command forwarded untouched; everyone else has it
        // cancelled, with the message shown only if it exists and is not "none".
        if (result[0].equalsIgnoreCase("pl") || result[0].equalsIgnoreCase("bukkit:pl") || result[0].equalsIgnoreCase("plugins") || result[0].equalsIgnoreCase("bukkit:plugins")) {
            if (!player.hasPermission("plhide.bypass.pl-message")) {
                final TextComponent plMessage = plhide.getConfigHandler().getColorTranslatedTextComponent("/pl-message");
                if (plMessage != null && !plMessage.content().equals("none")) {
                    player.sendMessage(plMessage);
                }
                event.cancelled(true);
            }
            return;
        }
        // A player with no group names skips blocking entirely and the command passes; otherwise
        // only the first group name selects the blocked message.
        if (!group.getGroupNames().isEmpty()) {

            String message = plhide.getConfigHandler().getColorTranslatedString("groups", group.getGroupNames().get(0), "blocked-command-message");

            if (message == null) {
                plhide.getLogger().error("The option blocked-command-message is missing for the group " + group.getGroupNames().get(0) + ". Using default message");
                message = "Unknown command. Type \"/help\" for help.";
            }

            final CommandBlocker commandBlocker = new CommandBlocker(plHidePlayer,command);

            final boolean block = commandBlocker.isBlocked();
            // The event starts with CommandBlocker's verdict and the group message; listeners may
            // change either before isBlocked is read.
            final PlayerExecuteCommandEvent playerEvent = new PlayerExecuteCommandEvent(plHidePlayer, command, block, message);
            plhide.getEventManager().executeEvent(playerEvent);
            if (playerEvent.isBlocked()) {
                final String blockedMessage = playerEvent.getBlockedMessage();
                // A null or "none" message still cancels the command, just silently. Placeholders
                // are replaced before decoding section-sign colour codes, so "No {cmd}" with
                // command "op Steve" shows "No op Steve".
                if (!(blockedMessage == null || blockedMessage.equals("none"))) {

                    final String playerMessage = blockedMessage.replace("{player}", player.getUsername()).replace("{cmd}", command);
                    player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(playerMessage));

                }
                event.cancelled(true);
                plhide.getLogger().debug("Command: " + playerEvent.getCommand() + " was blocked for " + player.getUsername() + " | Groupmode: " + plHidePlayer.getGroupModeCommands());
            }
        }
    }
}
