// Stand-in for the model engine's per-entity tracker registry.
package kr.elrolia.model.api.tracker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import kr.elrolia.model.api.platform.PlatformEntity;

/** The trackers on one entity, one per model name; it exists while the entity has any. */
public final class EntityTrackerRegistry {
    private static final Map<UUID, EntityTrackerRegistry> REGISTRIES = new ConcurrentHashMap<>();
    private final UUID uuid;
    private final PlatformEntity entity;
    private final Map<String, Tracker> trackers = new ConcurrentHashMap<>();

    private EntityTrackerRegistry(PlatformEntity entity) {
        this.entity = entity;
        this.uuid = entity.unwarp().getUniqueId();
    }

    /** The registry of the entity with [uuid], or null when it carries no model; models leave with their entity (removed or quit). */
    public static EntityTrackerRegistry registryOrNull(UUID uuid) {
        EntityTrackerRegistry registry = REGISTRIES.get(uuid);
        if (registry == null || registry.entity.unwarp().isValid()) return registry;
        registry.close();
        return null;
    }

    static EntityTrackerRegistry getOrCreate(PlatformEntity entity) {
        return REGISTRIES.computeIfAbsent(entity.unwarp().getUniqueId(), uuid -> new EntityTrackerRegistry(entity));
    }

    public Tracker tracker(String name) { return trackers.get(name); }

    public List<Tracker> trackers() { return List.copyOf(trackers.values()); }

    /** Closes the tracker of model [name]; false when there is none. */
    public boolean remove(String name) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) return false;
        tracker.close();
        return true;
    }

    /** Closes every tracker on the entity. */
    public void close() {
        trackers().forEach(Tracker::close);
        REGISTRIES.remove(uuid, this);
    }

    void add(Tracker tracker) {
        trackers.put(tracker.name(), tracker);
        REGISTRIES.putIfAbsent(uuid, this);
    }

    void detach(Tracker tracker) {
        trackers.remove(tracker.name(), tracker);
        if (trackers.isEmpty()) REGISTRIES.remove(uuid, this);
    }
}
