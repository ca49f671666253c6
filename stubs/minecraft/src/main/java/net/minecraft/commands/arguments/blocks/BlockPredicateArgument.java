// Stand-in for the Minecraft server's block-predicate argument. Nothing here parses one; command frameworks probe for its result type.
package net.minecraft.commands.arguments.blocks;

public final class BlockPredicateArgument {
    private BlockPredicateArgument() {}

    public interface Result {
    }
}
