// Stand-in for the Paper API: anything carrying a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
