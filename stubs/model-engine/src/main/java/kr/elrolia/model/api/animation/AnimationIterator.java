// Stand-in for the model engine's animation iterator (only its loop types are used).
package kr.elrolia.model.api.animation;

/** How an animation runs past its last frame. */
public interface AnimationIterator {
    enum Type {
        /** Runs once, then completes. */
        PLAY_ONCE,
        /** Starts over forever; never completes. */
        LOOP,
        /** Runs once, completes and stays on its last frame. */
        HOLD_ON_LAST
    }
}
