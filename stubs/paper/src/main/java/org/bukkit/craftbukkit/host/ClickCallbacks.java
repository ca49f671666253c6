// Stand-in for the Paper server: keeps adventure click callbacks; a click runs "/callback <id>" as the clicker.
package org.bukkit.craftbukkit.host;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;

public final class ClickCallbacks implements ClickCallback.Provider {
    static final String PREFIX = "/callback ";
    private static final Map<UUID, Entry> CALLBACKS = new ConcurrentHashMap<>();

    private static final class Entry {
        final ClickCallback<Audience> callback;
        final long expires;
        int usesLeft;

        Entry(ClickCallback<Audience> callback, long expires, int uses) {
            this.callback = callback;
            this.expires = expires;
            this.usesLeft = uses;
        }
    }

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        UUID id = UUID.randomUUID();
        CALLBACKS.put(id, new Entry(callback, now() + options.lifetime().toMillis() / 50, options.uses()));
        return ClickEvent.runCommand(PREFIX + id);
    }

    private static long now() { return Bukkit.getServer() instanceof CraftServer s ? s.getCurrentTick() : 0; }

    /** Runs the callback behind a "/callback <id>" click; false if it is unknown, used up or expired. */
    static boolean run(String command, Audience clicker) {
        Entry e;
        try {
            e = CALLBACKS.get(UUID.fromString(command.substring(PREFIX.length()).trim()));
        } catch (IllegalArgumentException ex) {
            return false;
        }
        if (e == null || now() > e.expires) return false;
        synchronized (e) {
            if (e.usesLeft == 0) return false;
            if (e.usesLeft > 0) e.usesLeft--;
        }
        e.callback.accept(clicker);
        return true;
    }
}
