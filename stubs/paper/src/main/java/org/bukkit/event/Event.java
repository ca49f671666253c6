// Stand-in for the Paper API: something that happened, handed to listeners.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    public abstract HandlerList getHandlers();

    /** Hands this event to every listener; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c && c.isCancelled());
    }
}
