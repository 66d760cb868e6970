/*
 * Finds tracked players by UUID or by a platform player object of any type; both lookups are
 * marked nullable, so callers may get null and can check isRegistered first.
 */
package eu.zalbevo.plhidepro.api.player;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlHidePlayerManager {
    <P> boolean isRegistered(P player);
    boolean isRegistered(UUID uuid);
    @Nullable
    <PlHPlayer extends PlHidePlayer> PlHPlayer getPlHidePlayer(UUID uuid);
    @Nullable
    <P, PlHPlayer extends PlHidePlayer> PlHPlayer getPlHidePlayer(@NotNull P player);
}
