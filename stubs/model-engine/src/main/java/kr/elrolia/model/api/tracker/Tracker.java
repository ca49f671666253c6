// Stand-in for the model engine's tracker: an in-memory record of one model placed on an entity or a location.
package kr.elrolia.model.api.tracker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kr.elrolia.model.api.animation.AnimationIterator;
import kr.elrolia.model.api.animation.AnimationModifier;
import kr.elrolia.model.api.animation.BlueprintAnimation;
import kr.elrolia.model.api.bukkit.BetterModelBukkit;
import kr.elrolia.model.api.platform.PlatformEntity;
import kr.elrolia.model.api.platform.PlatformLocation;
import kr.elrolia.model.api.platform.PlatformPlayer;
import org.bukkit.Location;

/** One model on an entity (then in that entity's registry) or at a fixed location. */
public final class Tracker {
    private final ModelRenderer renderer;
    private final EntityTrackerRegistry registry;
    private final PlatformEntity entity;
    private final PlatformLocation location;
    private final Set<PlatformPlayer> hidden = ConcurrentHashMap.newKeySet();
    private final Set<PlatformPlayer> viewers = ConcurrentHashMap.newKeySet();
    private final BodyRotator bodyRotator = new BodyRotator();
    private volatile ModelScaler scaler = ModelScaler.defaultScaler();
    private volatile EntityHideOption hideOption = EntityHideOption.DEFAULT;
    private volatile BlueprintAnimation playing;
    private volatile int plays;
    private volatile boolean closed;

    Tracker(ModelRenderer renderer, EntityTrackerRegistry registry, PlatformEntity entity, PlatformLocation location) {
        this.renderer = renderer;
        this.registry = registry;
        this.entity = entity;
        this.location = location;
    }

    /** The model's name. */
    public String name() { return renderer.name(); }

    public ModelScaler scaler() { return scaler; }

    public void scaler(ModelScaler scaler) { this.scaler = scaler; }

    public EntityHideOption hideOption() { return hideOption; }

    public void hideOption(EntityHideOption option) { this.hideOption = option; }

    /** Hides the model from [player]; false when closed or already hidden. */
    public boolean hide(PlatformPlayer player) { return !closed && hidden.add(player); }

    /** Shows the model to [player] again; false when closed or it was not hidden. */
    public boolean show(PlatformPlayer player) { return !closed && hidden.remove(player); }

    public boolean isHiddenFrom(PlatformPlayer player) { return hidden.contains(player); }

    /** Shows a location model to [player]. */
    public void spawn(PlatformPlayer player) { if (!closed) viewers.add(player); }

    public Set<PlatformPlayer> viewers() { return Set.copyOf(viewers); }

    public BodyRotator bodyRotator() { return bodyRotator; }

    /** The animation playing (a finished hold-on-last one stays), or null. */
    public BlueprintAnimation playing() { return playing; }

    public boolean isClosed() { return closed; }

    /**
     * Plays [animation] of this model in place of the current one. Unless it loops, it completes
     * after its length in ticks and then runs [onComplete] (not when replaced or closed first).
     * False when closed or the animation is not this model's.
     */
    public boolean animate(BlueprintAnimation animation, AnimationModifier modifier, Runnable onComplete) {
        if (closed || !animation.equals(renderer.animations().get(animation.name()))) return false;
        int play = ++plays;
        playing = animation;
        if (modifier.type() == AnimationIterator.Type.LOOP) return true;
        Location at = entity != null ? entity.unwarp().getLocation() : location.unwarp();
        BetterModelBukkit.platform().scheduler().taskLater(at, Math.max(1L, animation.length()), () -> {
            if (closed || play != plays) return;
            if (modifier.type() == AnimationIterator.Type.PLAY_ONCE) playing = null;
            onComplete.run();
        });
        return true;
    }

    /** Removes the model: stops its animation and leaves its entity's registry. */
    public void close() {
        if (closed) return;
        closed = true;
        playing = null;
        renderer.open.remove(this);
        if (registry != null) registry.detach(this);
    }

    /** Turns the model's body with its entity unless locked. */
    public static final class BodyRotator {
        private volatile boolean locked;

        public void lockRotation(boolean lock) { this.locked = lock; }

        public boolean isLocked() { return locked; }
    }
}
