// Stand-in for the Paper API: the entities of a chunk were loaded.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) { this.entities = entities; }
    public List<Entity> getEntities() { return entities; }
}
