// Stand-in for the Minecraft server's AnimationState: whether an entity animation is running.
package net.minecraft.world.entity;

public class AnimationState {
    private int startTick = Integer.MIN_VALUE;

    public void start(int tick) { startTick = tick; }
    public void stop() { startTick = Integer.MIN_VALUE; }
    public boolean isStarted() { return startTick != Integer.MIN_VALUE; }
}
