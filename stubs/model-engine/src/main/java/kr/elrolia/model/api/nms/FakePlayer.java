// Stand-in for the model engine's fake player interface (a player-skinned entity made on the server).
package kr.elrolia.model.api.nms;

import kr.elrolia.model.api.platform.PlatformLocation;
import kr.elrolia.model.api.platform.PlatformPlayer;

/** A server-side player with a profile and skin that no client controls. */
public interface FakePlayer {
    int entityId();

    PlatformPlayer entity();

    void spawn();

    void despawn();

    void showProfileTo(PlatformPlayer viewer);

    void hideProfileFrom(PlatformPlayer viewer);

    void rotate(float bodyYaw, float headYaw, float pitch);

    void teleport(PlatformLocation location);
}
