// Stand-in for the Paper API: a small fireball.
package org.bukkit.entity;

public interface SmallFireball extends Fireball {}
