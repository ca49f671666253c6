// Stand-in for the Paper API: what kind of click a PlayerInteractEvent is.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
