// Stand-in for the licence service: a plugin whose LicenseActivator refuses every key.
package nmentities.licence;

import java.lang.reflect.Proxy;
import org.bukkit.plugin.java.JavaPlugin;

/** Reaches NMEntities' LicenseLimits by name, so this jar builds before the plugin (its tests load it). */
public final class LicencePlugin extends JavaPlugin {
    private void activator(boolean refuser) throws ReflectiveOperationException {
        ClassLoader loader = getServer().getPluginManager().getPlugin("NMEntities").getClass().getClassLoader();
        Class<?> type = Class.forName("kr.elrolia.model.bukkit.license.LicenseActivator", true, loader);
        Object limits = Class.forName("kr.elrolia.model.bukkit.license.LicenseLimits", true, loader).getField("INSTANCE").get(null);
        Object activator = !refuser ? null : Proxy.newProxyInstance(loader, new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
            case "activate" -> {
                getLogger().warning("Key refused: this server has no licence service, so no key can be checked.");
                yield false;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "licence stand-in";
        });
        limits.getClass().getMethod("setActivator", type).invoke(limits, activator);
    }

    @Override
    public void onEnable() {
        try { activator(true); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    @Override
    public void onDisable() {
        try { activator(false); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
