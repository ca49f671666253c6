// Stand-in for the model engine's hide option.
package kr.elrolia.model.api.tracker;

/** Whether the entity carrying a model is hidden behind it ([DEFAULT]) or stays visible ([FALSE]). */
public enum EntityHideOption {
    DEFAULT,
    FALSE
}
