// Stand-in for Mojang's brigadier: a node of the command tree. Only its presence is probed (command frameworks check for brigadier).
package com.mojang.brigadier.tree;

public abstract class CommandNode<S> {
}
