// Stand-in for the Minecraft server's Warden.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Mob;

public class Warden extends Mob {
    /**
     * Minecraft's warden also has attack and sonic boom states.
     */
    public final AnimationState sniffAnimationState = new AnimationState(), diggingAnimationState = new AnimationState();
    public final AnimationState emergeAnimationState = new AnimationState(), roarAnimationState = new AnimationState();
    public boolean searching;

    public boolean isSearching() { return searching; }
}
