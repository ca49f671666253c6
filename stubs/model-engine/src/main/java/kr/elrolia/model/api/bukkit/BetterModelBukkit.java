// Stand-in for the model engine's Bukkit entry point: holds the platform object the plugin registers.
package kr.elrolia.model.api.bukkit;

import kr.elrolia.model.api.BetterModelPlatform;

/** Where the plugin hands itself in as the platform (its scheduler, event bus, data folder). */
public final class BetterModelBukkit {
    private static volatile BetterModelPlatform platform;

    private BetterModelBukkit() {}

    /** Called once by the plugin on enable, before any model is loaded. */
    public static void register(BetterModelPlatform platform) { BetterModelBukkit.platform = platform; }

    /** The registered platform; throws when none was registered yet. */
    public static BetterModelPlatform platform() {
        if (platform == null) throw new IllegalStateException("No model platform registered.");
        return platform;
    }
}
