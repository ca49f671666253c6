// Stand-in for the licence service: a plugin whose LicenseActivator refuses every key.
package nmentities.licence;

import kr.elrolia.model.bukkit.license.LicenseLimits;
import org.bukkit.plugin.java.JavaPlugin;

public final class LicencePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        LicenseLimits.INSTANCE.setActivator(key -> {
            getLogger().warning("Key refused: this server has no licence service, so no key can be checked.");
            return false;
        });
    }

    @Override
    public void onDisable() {
        LicenseLimits.INSTANCE.setActivator(null);
    }
}
