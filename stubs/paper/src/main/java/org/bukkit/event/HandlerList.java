// Stand-in for the Paper API: an event class's handler list (dispatch itself is the plugin manager's).
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {}
}
