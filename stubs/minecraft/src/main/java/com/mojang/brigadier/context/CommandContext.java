// Stand-in for Mojang's brigadier: a parsed command's context. Nothing here reads it; command frameworks name it in their signatures.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
