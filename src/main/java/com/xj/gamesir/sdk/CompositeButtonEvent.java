/*
 * A mutable holder for one composite-button transition, filled through setters and handed to
 * IGameSirEventListener.onGamesirCompositeButtonEvent.
 */
package com.xj.gamesir.sdk;

/**
 * A registered combination of buttons held down (action 0) or let go (action 1) on a gamepad.
 */
public class CompositeButtonEvent {

    /**
     * Lets one listener tell the registered combinations apart.
     */
    private String compositeName;
    private long eventTime;
    /**
     * Uses the same 0 for down and 1 for up that ButtonEvent's action uses.
     */
    private int action;
    private int gamepadIndex;

    public String getCompositeName() {
        return compositeName;
    }

    public void setCompositeName(String compositeName) {
        this.compositeName = compositeName;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }
}
