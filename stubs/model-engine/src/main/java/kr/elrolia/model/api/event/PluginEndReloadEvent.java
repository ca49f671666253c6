// Stand-in for the model engine's end-of-reload event.
package kr.elrolia.model.api.event;

/** Called on the event bus once a reload has re-read the models, so config owners reload too. */
public final class PluginEndReloadEvent {
}
