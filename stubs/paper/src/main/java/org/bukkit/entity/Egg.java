// Stand-in for the Paper API: a thrown egg.
package org.bukkit.entity;

public interface Egg extends Projectile {}
