package eu.zalbevo.plhidepro.spigot.listeners;

import eu.zalbevo.plhidepro.spigot.PlHideProSpigot;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listens to anything related to players with OP
 */
public class OpListener implements Listener {

    private final PlHideProSpigot plhide;
    private List<String> allowedOperators;
    private BukkitTask opChecker;

    public OpListener(PlHideProSpigot plhide) {
        this.plhide = plhide;

        // Snapshot of the configured list; it is replaced only through setAllowedOperators, so a
        // config reload must call that for the checker to see changes.
        allowedOperators = plhide.getPlugin().getConfig().getStringList("allowed-operators");
    }

    /**
     * Every second check if all players with OP are allowed
     */
    public void startOpChecker() {
        // Guards against scheduling a second timer; once started the task is never cleared here,
        // so it cannot be restarted.
        if (opChecker != null) return;

        opChecker = new BukkitRunnable() {
            @Override
            public void run() {
                // The setting is reread every tick, so toggling op-protection takes effect within
                // one second without restarting the task.
                if(plhide.getPlugin().getConfig().getBoolean("op-protection")) {
                    Bukkit.getOperators().forEach(op -> {
                        if (!allowedOperators.contains(op.getName())) {
                            op.setOp(false);
                            if (op.isOnline() && op.getPlayer() != null) {
                                // The kick runs as a later task on the main thread, by which time the
                                // player may have left.
                                Bukkit.getScheduler().runTask(plhide.getPlugin(), () -> {
                                    if (op.getPlayer() != null) op.getPlayer().kickPlayer(plhide.getColoredConfigString("unauthorized-operator-kick-message"));
                                });
                            }
                        }
                    });
                }
            }
        }.runTaskTimer(plhide.getPlugin(), 0, 20);
    }

    @EventHandler
    public void onLoginOpCheck(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        // This reads the list from config rather than allowedOperators, so a login can be judged
        // against a different list than the timer uses if the two drift apart.
        if (player.isOp() && plhide.getPlugin().getConfig().getBoolean("op-protection") && !plhide.getPlugin().getConfig().getStringList("allowed-operators").contains(player.getName())) {
            String kickMessage = plhide.getColoredConfigString("unauthorized-operator-kick-message");
            event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
            event.setKickMessage(kickMessage);
            // Also echoes the kick message to the console so the refused login is visible there.
            plhide.getPlugin().getServer().getConsoleSender().sendMessage(kickMessage);
            player.setOp(false);
        }
    }


    @EventHandler
    public void onOPServer(ServerCommandEvent event) {
        if((event.getCommand().toLowerCase().startsWith("op ") || event.getCommand().toLowerCase().startsWith("minecraft:op ")) && plhide.getPlugin().getConfig().getBoolean("op-protection") && isForbiddenOperator(event.getCommand())) {
            event.getSender().sendMessage(plhide.getColoredConfigString("op-message"));
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onOpPlayer(PlayerCommandPreprocessEvent event) {
        // Only senders who could actually run op are checked; others fall through to the server's
        // own permission handling.
        if((event.getPlayer().isOp() || event.getPlayer().hasPermission("*")) && (event.getMessage().toLowerCase().startsWith("/op ") || event.getMessage().toLowerCase().startsWith("/minecraft:op ")) && plhide.getPlugin().getConfig().getBoolean("op-protection") && isForbiddenOperator(event.getMessage())) {
            event.getPlayer().sendMessage(plhide.getColoredConfigString("op-message"));
            event.setCancelled(true);
        }
    }

    public void setAllowedOperators(List<String> allowedOperators) {
        this.allowedOperators = allowedOperators;
    }

    private boolean isForbiddenOperator(String command) {
        // Remove initial forward slash, if it exists.
        if(command.charAt(0) == '/') {
            // replaceFirst treats its argument as a regex; "/" has no special meaning there, so
            // only the first slash is removed.
            command = command.replaceFirst("/", "");
        }

        // Check to see if the command targets any valid operators.
        for (String operator : allowedOperators) {
            // Only an exact, case-insensitive match of the whole command counts as allowed, so
            // extra spaces or arguments make the target forbidden. An empty command would already
            // have thrown at charAt(0).
            if (command.equalsIgnoreCase("op " + operator) || command.equalsIgnoreCase("minecraft:op " + operator)) {
                return false;
            }
        }
        // Reaching here means the command doesn't target any allowed operator.
        return true;
    }

}
