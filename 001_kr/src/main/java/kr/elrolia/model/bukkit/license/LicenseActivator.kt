package kr.elrolia.model.bukkit.license

/**
 * Applies a license key to the running plugin.
 */
public interface LicenseActivator {
    /** Validates [key]; returns `true` on success. */
    public fun activate(key: String): Boolean
}
