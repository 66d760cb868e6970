/*
 * Connects the "plhidepro:tab" plugin-message channel between the proxy and backend servers to the
 * shared PluginMessageHandler logic. Incoming messages on that channel are marked handled and
 * their payload goes to onMessageReceive; requestTabcompletions sends the player's current server
 * a request naming the player.
 */
package eu.zalbevo.plhidepro.velocity.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import eu.zalbevo.plhidepro.PlHidePro;
import eu.zalbevo.plhidepro.miscellaneous.PluginMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class VelocityPluginMessageHandler extends PluginMessageHandler<Player> {
    public VelocityPluginMessageHandler(PlHidePro plHidePro) {
        super(plHidePro);
    }
    @Subscribe
    public void onMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().getId().equals("plhidepro:tab")){
            return;
        }
        // Marking the message handled stops Velocity from forwarding it on to the other side.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        super.onMessageReceive(event.getData());
    }


    @Override
    public void requestTabcompletions(Player p){
        // A player not connected to any server gets no request sent.
        p.getCurrentServer().ifPresent(server -> {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // ObjectOutputStream adds its stream header before the writeUTF strings, so the
            // receiver has to read them with an ObjectInputStream; flush moves the buffered bytes
            // into stream before toByteArray.
            try (ObjectOutputStream out = new ObjectOutputStream(stream)){
                out.writeUTF("suggestion_packet");
                out.writeUTF(p.getUsername());
                out.flush();

                server.sendPluginMessage(MinecraftChannelIdentifier.from("plhidepro:tab"), stream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }


        });

    }
}
