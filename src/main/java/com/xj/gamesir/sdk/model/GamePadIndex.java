/*
 * Names gamepad numbers 1 to 4, and value() gives back the plain int.
 */
package com.xj.gamesir.sdk.model;

/**
 * The gamepads 1 to 4.
 */
public enum GamePadIndex {
    GAMEPAD_1(1),
    GAMEPAD_2(2),
    GAMEPAD_3(3),
    GAMEPAD_4(4);

    private final int value;

    GamePadIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
