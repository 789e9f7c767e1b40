package com.xj.gamesir.sdk;

/**
 * Implemented by the game to hear the gamepads' events.
 */
public interface IGameSirEventListener {

    /**
     * Presses and releases both come here; the event's action tells them apart.
     */
    void onGamesirButtonEvent(ButtonEvent event);

    void onGamesirAxisEvent(AxisEvent event);

    void onGamesirCompositeButtonEvent(CompositeButtonEvent event);
}
