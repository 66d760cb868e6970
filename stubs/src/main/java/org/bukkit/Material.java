// Stand-in for Bukkit's Material (ProtocolLib reads Material.AIR).
package org.bukkit;

public enum Material {
    AIR
}
