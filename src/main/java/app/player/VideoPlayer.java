/*
 * Groups the listener for player state changes and the exception raised before a player exists.
 */
package app.player;

public interface VideoPlayer {

    interface Listener {
        void onStateChanged(
                VideoPlayer caller, Player player, boolean complete
        );
    }

    class PlayerNotReadyException extends Exception {
    }
}
