// Stand-in for the model engine's tracker modifier.
package kr.elrolia.model.api.tracker;

/** Options a tracker is created with; only the default exists here. */
public final class TrackerModifier {
    public static final TrackerModifier DEFAULT = new TrackerModifier();

    private TrackerModifier() {}
}
