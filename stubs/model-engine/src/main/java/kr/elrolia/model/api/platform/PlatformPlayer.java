// Stand-in for the model engine's player wrapper.
package kr.elrolia.model.api.platform;

import org.bukkit.entity.Player;

/** A player as the engine holds it. */
public final class PlatformPlayer extends PlatformEntity {
    public PlatformPlayer(Player player) { super(player); }

    @Override
    public Player unwarp() { return (Player) super.unwarp(); }
}
