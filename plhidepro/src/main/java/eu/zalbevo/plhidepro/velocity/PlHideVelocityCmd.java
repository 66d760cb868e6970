/*
 * Handles the proxy admin command. With no arguments, or with "help", it prints the same usage
 * block; otherwise the first argument picks a subcommand, matched without regard to case. "check"
 * and "updategroup" find an online player by the second argument and then read or recompute that
 * player's wrapper from the player manager. "updatecheck" and "reload"/"rl" run as tasks on the
 * proxy scheduler rather than inside the command call. Running the command and getting suggestions
 * both depend on the plhide.reload node. Every message is passed through translateColor first.
 */
package eu.zalbevo.plhidepro.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import eu.zalbevo.plhidepro.PlHideProxyPlayer;
import eu.zalbevo.plhidepro.api.player.PlHidePlayer;
import eu.zalbevo.plhidepro.group.SimpleProxyGroup;
import eu.zalbevo.plhidepro.util.Updater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class PlHideVelocityCmd implements SimpleCommand {

    /**
     * Main plugin instance, the source of the server, scheduler, player manager, list manager,
     * config and debug logger used by the subcommands.
     */
    private final PlHideProVelocity plHide;

    /**
     * Creates the command handler
     *
     * @param plHide the main class of PlHide-Pro
     */
    public PlHideVelocityCmd(PlHideProVelocity plHide) {
        this.plHide = plHide;
    }

    @Override
    public void execute(Invocation invocation) {
        String[] args = invocation.arguments();
        CommandSource source = invocation.source();
        // An empty argument array shows the usage block, and the return keeps args[0] from being
        // read below.
        if (args.length == 0) {
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9Author §8|§7 Jane Example"));
            // getVersion() yields an Optional, so get() throws if the plugin description carries
            // no version.
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9Version §8|§7 " + this.plHide.getPluginDescription().getVersion().get()));
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity reload §8|§7 Reloads the config"));
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity updatecheck §8|§7 Checks if there is a newer version"));
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity check <Player> §8|§7 Retrieves information about the player"));
            source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity updategroup <Player> §8|§7 Updates the group for the player"));
            return;
        }
        // Lowercasing lets "Reload", "RL" and similar input reach the same cases.
        switch (args[0].toLowerCase()) {
            case "updatecheck":
                // The update check runs as a scheduled task, and a reply is sent only when Updater
                // returns a message; an empty Optional sends nothing.
                this.plHide.getServer().getScheduler().buildTask(this.plHide, () -> Updater.updatecheck(false).ifPresent(message -> source.sendMessage(translateColor(message)))).schedule();
                break;
            case "help":
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9Author §8|§7 Jane Example"));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9Version §8|§7 " + this.plHide.getPluginDescription().getVersion().get()));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity reload §8|§7 Reloads the config"));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity updatecheck §8|§7 Checks if there is a newer version"));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity check <Player> §8|§7 Retrieves information about the player"));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity updategroup <Player> §8|§7 Updates the group for the player"));
                break;
            case "check":
                // Without a second argument, check replies with "Wrong command".
                if (args.length > 1) {
                    String playerString = args[1];
                    // A name with no matching online player gives an empty Optional and the
                    // "Player not found" reply.
                    Optional<Player> playerOptional = this.plHide.getServer().getPlayer(playerString);
                    if (!playerOptional.isPresent()) {
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§cPlayer not found"));
                    } else {
                        Player player = playerOptional.get();
                        // The wrapper supplies the server name, the resolved group and the
                        // permission-based modes, which are all joined into one message.
                        PlHideProxyPlayer plHidePlayer = this.plHide.getPlayerManager().getPlHidePlayer(player);
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r" +
                                "§aPlayer §7" + player.getUsername() + " " +
                                "§aServer §7" + plHidePlayer.getServerName() + " " +
                                "§aGroup §7" + plHidePlayer.getGroup().getGroupNames() + " " +
                                "§aGroup mode commands §7" + plHidePlayer.getGroupModeCommands() + " " +
                                "§aGroup mode tabcomplete §7" + plHidePlayer.getGroupModeTabcomplete() + " " +
                                "§aInherited groups §7" + plHidePlayer.getGroup().getInheritedGroups() + " " +
                                "§aUnblock pl-named-commands execution §7" + plHidePlayer.unblockPluginNamedCommandsExecution() + " " +
                                "§aUnblock pl-named-commands tabcomplete §7" + plHidePlayer.unblockPluginNamedCommandsTabcomplete()));
                    }
                } else {
                    source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§cWrong command"));
                }
                break;
            case "updategroup":
                if (args.length > 1) {
                    String playerString = args[1];
                    Optional<Player> playerOptional = this.plHide.getServer().getPlayer(playerString);
                    if (!playerOptional.isPresent()) {
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§cPlayer not found"));
                    } else {
                        Player player = playerOptional.get();
                        // updateGroup recomputes the group through ProxyGroup and SetGroupEvent
                        // (see PlHideVelocityPlayer) and stores the result on the wrapper.
                        this.plHide.getPlayerManager().getPlHidePlayer(player).updateGroup();
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§aGroup updated"));
                    }
                } else {
                    source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro §8▎ §r§cPlease specify a player"));
                }
                break;
            case "reload":
            case "rl":
                // The order matters. The config is loaded first so that lists and groups read the
                // new values. Lists are cleared before loading so no old entries remain. The group
                // cache is cleared before each player's updateGroup so groups are rebuilt from the
                // new config rather than taken from the cache.
                this.plHide.getServer().getScheduler().buildTask(this.plHide, () -> {
                    this.plHide.loadConfig(); //Load the config of PlHide-Pro

                    this.plHide.getListManager().clearLists(); //Clear the loaded lists
                    this.plHide.getListManager().loadLists(); //Load the lists again

                    SimpleProxyGroup.clearCache(); //Clear the group cache
                    //Update the group for all players
                    for (PlHidePlayer player : this.plHide.getPlayerManager().getAll()) {
                        // Null entries in the player collection are skipped instead of being
                        // updated.
                        if (player == null) {
                            continue;
                        }
                        player.updateGroup();
                    }

                    //Update the debug setting from the config
                    this.plHide.getDebugLogger().setActive(plHide.getRootConfigurationNode().getNode("debug").getBoolean());

                    // checkGroups only decides which completion message is sent; the reload has
                    // already been applied either way.
                    if (this.plHide.checkGroups()) {
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9reloading complete"));
                    } else {
                        source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9reloading complete. §cAttention your config contains errors, check the console for details"));
                    }
                }).schedule();
                break;
            // Any unrecognised subcommand gets an error line plus a pointer to help.
            default:
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§cWrong command"));
                source.sendMessage(translateColor("§3Pl§7-§3Hide§7-§6Pro§7-§9Velocity §8▎ §r§9/plhide-velocity help"));
                break;
        }
    }

    @Override
    public List<String> suggest(final Invocation invocation) {
        // A source without plhide.reload gets an empty list, which matches hasPermission below.
        List<String> list = new ArrayList<>();
        if (!invocation.source().hasPermission("plhide.reload")) {
            return list;
        }
        // Zero or one argument means the first word is still being typed, so both cases offer the
        // subcommand names, unfiltered by what was typed; "rl" is offered but "reload" is not,
        // though execute accepts both.
        switch (invocation.arguments().length) {
            case 0:
            case 1:
                list = new ArrayList<>(Arrays.asList("rl", "updatecheck", "help", "check", "updategroup"));
                break;
            case 2:
                switch (invocation.arguments()[0].toLowerCase()) {
                    case "check":
                    case "updategroup":
                        // For check and updategroup the second word completes to every online
                        // username; other subcommands, and three or more arguments, get an empty
                        // list.
                        list = this.plHide.getServer().getAllPlayers().stream().map(Player::getUsername).collect(Collectors.toList());
                        break;
                }

                break;
        }
        return list;
    }

    /**
     * Translate color codes
     *
     * @param message The text which gets translated
     * @return a TextComponent
     */
    private TextComponent translateColor(String message) {
        // legacySection parses section-sign codes, so "§3Pl" becomes a component with the text
        // "Pl" styled by code 3, and no section signs appear in the output.
        return LegacyComponentSerializer.legacySection().deserialize(message);
    }

    @Override
    public boolean hasPermission(final Invocation invocation) {
        // Velocity uses this to gate the command, so execute runs only for sources holding
        // plhide.reload.
        return invocation.source().hasPermission("plhide.reload");
    }
}
