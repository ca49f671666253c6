// Stand-in for the model engine's world wrapper.
package kr.elrolia.model.api.platform;

import org.bukkit.World;

/** A server world as the engine holds it. */
public final class PlatformWorld {
    private final World world;

    public PlatformWorld(World world) { this.world = world; }

    public World unwarp() { return world; }
}
