// Stand-in for the Paper API: a connected player.
package org.bukkit.entity;

public interface Player extends HumanEntity, org.bukkit.OfflinePlayer {
    boolean isOnline();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean canSee(Player player);
    void updateCommands();
}
