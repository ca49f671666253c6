// Stand-in for the model engine's model renderer: a loaded model file and the trackers it makes.
package kr.elrolia.model.api.tracker;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import kr.elrolia.model.api.animation.BlueprintAnimation;
import kr.elrolia.model.api.platform.PlatformEntity;
import kr.elrolia.model.api.platform.PlatformLocation;

/** A model (or limb) read from a `.bbmodel` file: its name and its animations by name. */
public final class ModelRenderer {
    private final String name;
    private final Map<String, BlueprintAnimation> animations;
    final Set<Tracker> open = ConcurrentHashMap.newKeySet();

    public ModelRenderer(String name, Map<String, BlueprintAnimation> animations) {
        this.name = name;
        this.animations = Map.copyOf(animations);
    }

    public String name() { return name; }

    public Map<String, BlueprintAnimation> animations() { return animations; }

    public Optional<BlueprintAnimation> animation(String name) { return Optional.ofNullable(animations.get(name)); }

    /** The trackers of this model not closed yet. */
    public Set<Tracker> trackers() { return Set.copyOf(open); }

    /** A tracker at [location], shown to no one until spawned to a player. */
    public Tracker create(PlatformLocation location) { return add(new Tracker(this, null, null, location)); }

    private Tracker add(Tracker tracker) { open.add(tracker); return tracker; }

    public Tracker create(PlatformEntity entity, TrackerModifier modifier) { return create(entity, modifier, tracker -> {}); }

    /** Puts this model on [entity], replacing its tracker of this model; [consumer] sets it up first. */
    public Tracker create(PlatformEntity entity, TrackerModifier modifier, Consumer<Tracker> consumer) {
        EntityTrackerRegistry old = EntityTrackerRegistry.registryOrNull(entity.unwarp().getUniqueId());
        if (old != null) old.remove(name);
        EntityTrackerRegistry registry = EntityTrackerRegistry.getOrCreate(entity);
        Tracker tracker = new Tracker(this, registry, entity, null);
        consumer.accept(tracker);
        registry.add(tracker);
        return add(tracker);
    }

    /** The entity's tracker of this model, or a new one set up by [consumer]. */
    public Tracker getOrCreate(PlatformEntity entity, TrackerModifier modifier, Consumer<Tracker> consumer) {
        EntityTrackerRegistry registry = EntityTrackerRegistry.registryOrNull(entity.unwarp().getUniqueId());
        Tracker tracker = registry == null ? null : registry.tracker(name);
        return tracker != null ? tracker : create(entity, modifier, consumer);
    }
}
