package com.xj.gamesir.sdk.model;

/**
 * The buttons of a gamepad. A button's value is the code that CodeReceiverHelper.getCodeByIndex
 * gives for it in an SPP or BLE report, so one composite mask matches on every path. C and Z, which
 * the reports don't carry, have bits of their own.
 */
public enum GamesirButton {
    BUTTON_UP(1),
    BUTTON_DOWN(2),
    BUTTON_LEFT(4),
    BUTTON_RIGHT(8),
    BUTTON_SELECT(16),
    BUTTON_START(32),
    BUTTON_A(64),
    BUTTON_B(128),
    BUTTON_X(256),
    BUTTON_Y(512),
    BUTTON_L1(1024),
    BUTTON_R1(2048),
    BUTTON_L2(4096),
    BUTTON_R2(8192),
    BUTTON_THUMBL(16384),
    BUTTON_THUMBR(32768),
    /**
     * Each value is one bit and 65536 is unused, so buttons OR into masks: A plus B is 192.
     */
    BUTTON_C(131072),
    BUTTON_Z(262144);

    private final int value;

    GamesirButton(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
