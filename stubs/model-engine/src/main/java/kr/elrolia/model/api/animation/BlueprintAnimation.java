// Stand-in for the model engine's model animation: a name read from a .bbmodel file.
package kr.elrolia.model.api.animation;

/** An animation of a model file; [length] in ticks. */
public record BlueprintAnimation(String name, long length) {
}
