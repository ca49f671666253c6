// Stand-in for the model engine's scheduler interface; the plugin implements it.
package kr.elrolia.model.api.bukkit.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** Runs tasks on the server: at a location, on an entity, globally or off the main thread. */
public interface BukkitModelScheduler {
    void task(Location location, Runnable task);

    void taskLater(Location location, long delay, Runnable task);

    void entityTask(Entity entity, Runnable task);

    void globalTask(Runnable task);

    void globalTaskTimer(long delay, long period, Runnable task);

    void asyncTask(Runnable task);
}
