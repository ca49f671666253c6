// Stand-in for the Minecraft server: the registry of command argument types by id.
package net.minecraft.commands.synchronization;

import java.util.Map;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.resources.ResourceLocation;

public final class ArgumentTypes {
    private static final Map<Class<?>, ResourceLocation> BY_CLASS = Map.of(EntityArgument.class, new ResourceLocation("minecraft", "entity"));

    private ArgumentTypes() {}

    /** The registered entry for the id, or null. */
    public static ResourceLocation get(ResourceLocation id) {
        return BY_CLASS.values().stream().filter(id::equals).findFirst().orElse(null);
    }
}
