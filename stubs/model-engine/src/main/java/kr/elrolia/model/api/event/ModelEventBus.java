// Stand-in for the model engine's event bus interface; the plugin implements it.
package kr.elrolia.model.api.event;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Engine events (not Bukkit events): handlers subscribe per type, [call] runs the matching ones. */
public interface ModelEventBus {
    <T> void subscribe(Plugin owner, Class<T> type, Consumer<T> handler);

    /** Runs, in order, every handler whose type is an instance of [event]. */
    void call(Object event);
}
