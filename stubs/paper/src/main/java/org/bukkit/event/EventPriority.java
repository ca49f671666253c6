// Stand-in for the Paper API: listener order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
