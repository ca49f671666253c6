// Stand-in for the model engine's animation modifier.
package kr.elrolia.model.api.animation;

/** How to play an animation: blend-in and blend-out ticks and the loop [type]. */
public record AnimationModifier(int start, int end, AnimationIterator.Type type) {
}
