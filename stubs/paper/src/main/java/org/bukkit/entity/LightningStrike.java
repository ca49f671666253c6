// Stand-in for the Paper API: a lightning bolt.
package org.bukkit.entity;

public interface LightningStrike extends Entity {}
