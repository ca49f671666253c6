// Stand-in for the model engine's platform interface; the plugin's main class implements it.
package kr.elrolia.model.api;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import kr.elrolia.model.api.bukkit.scheduler.BukkitModelScheduler;
import kr.elrolia.model.api.event.ModelEventBus;
import net.kyori.adventure.audience.Audience;

/** The plugin as the engine sees it. */
public interface BetterModelPlatform {
    String semver();

    /** Reloads everything; [sender] is who asked. */
    ReloadResult reload(Audience sender);

    BukkitModelScheduler scheduler();

    ModelEventBus eventBus();

    /** Copies a bundled resource into the data folder. */
    void saveResource(String path);

    InputStream getResource(String path);

    /** Holds `models/` and `players/`. */
    File getDataFolder();

    Logger getLogger();

    sealed interface ReloadResult {
        /** Another reload was still running; nothing was done. */
        record OnReload() implements ReloadResult {}

        /** Times in milliseconds, [length] the bytes of model files read. */
        record Success(long totalTime, long assetsTime, long packingTime, long length, PackResult packResult) implements ReloadResult {}

        record Failure(Throwable throwable) implements ReloadResult {}
    }

    /** [size] model files went into the pack; [changed] is false when their contents equal the previous load's. */
    record PackResult(boolean changed, int size) {}
}
