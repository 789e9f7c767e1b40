package com.xj.gamesir.sdk;

/**
 * A button pressed (action 0, KeyEvent.ACTION_DOWN) or released (action 1, KeyEvent.ACTION_UP) on a
 * gamepad. The key code is the GamesirButton value of the button.
 */
public class ButtonEvent {

    private int action;
    private int keyCode;
    private int gamepadIndex;
    private long eventTime;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /**
     * This is a GamesirButton bit (BUTTON_A is 64), not an Android key code, even though action
     * uses KeyEvent's 0 and 1.
     */
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }
}
