// Stand-in for the Paper server: an experience orb holding an amount.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;

/**
 * The orb only holds its amount, which is 0 until set.
 */
public class CraftExperienceOrb extends CraftEntity implements ExperienceOrb {
    private int experience;

    public CraftExperienceOrb(CraftWorld world, Location at, UUID uuid) { super(world, EntityType.EXPERIENCE_ORB, at, uuid); }
    @Override public int getExperience() { return experience; }
    @Override public void setExperience(int value) { experience = value; }
}
