// Stand-in for the model engine's location wrapper.
package kr.elrolia.model.api.platform;

import org.bukkit.Location;

/** A fixed place: a copy of the location it was made from. */
public final class PlatformLocation {
    private final Location location;

    public PlatformLocation(Location location) { this.location = location.clone(); }

    public PlatformWorld world() { return new PlatformWorld(location.getWorld()); }

    public double x() { return location.getX(); }

    public double y() { return location.getY(); }

    public double z() { return location.getZ(); }

    public float yaw() { return location.getYaw(); }

    public float pitch() { return location.getPitch(); }

    public Location unwarp() { return location.clone(); }
}
