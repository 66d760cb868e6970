// Stand-in for Bukkit's Location (present because ProtocolLib links against it).
package org.bukkit;

public class Location {
}
