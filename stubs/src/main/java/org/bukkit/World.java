// Stand-in for Bukkit's World (present because ProtocolLib links against it).
package org.bukkit;

public interface World {
}
