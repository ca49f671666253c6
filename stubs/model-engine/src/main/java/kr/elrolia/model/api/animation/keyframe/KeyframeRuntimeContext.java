// Stand-in for the model engine's keyframe runtime context: named query functions an animation reads.
package kr.elrolia.model.api.animation.keyframe;

import java.util.HashMap;
import java.util.Map;

/** Query functions by name (e.g. `is_on_fire`), evaluated when an animation reads them. */
public final class KeyframeRuntimeContext {
    private final Map<String, FloatFunction> functions = new HashMap<>();

    /** Registers [function] under [name], replacing any earlier one. */
    public void set(String name, FloatFunction function) { functions.put(name, function); }

    /**
     * Evaluates the query [name]; a one-argument query gets the first of [args] (0 when none).
     * An unregistered name reads 0, as an unknown query does in an animation.
     */
    public float evaluate(String name, float... args) {
        FloatFunction function = functions.get(name);
        if (function instanceof FloatFunction0 f) return f.get();
        if (function instanceof FloatFunction1 f) return f.get(args.length > 0 ? args[0] : 0F);
        return 0F;
    }

    /** A query of no or one argument. */
    public interface FloatFunction {}

    public interface FloatFunction0 extends FloatFunction {
        float get();
    }

    public interface FloatFunction1 extends FloatFunction {
        float get(float arg);
    }
}
