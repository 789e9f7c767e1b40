/*
 * Wraps the FloatWindowConfig icon-location int constants as enum values, and value() hands the
 * int back for code that works with the raw constant.
 */
package com.xj.gamesir.sdk.floatwindow;

/**
 * The places of the small connect icon on the screen.
 */
public enum IconLocation {
    TOP_LEFT(FloatWindowConfig.ICON_LOCATION_TOP_LEFT),
    TOP_CENTER(FloatWindowConfig.ICON_LOCATION_TOP_CENTER),
    TOP_RIGHT(FloatWindowConfig.ICON_LOCATION_TOP_RIGHT),
    CENTER_LEFT(FloatWindowConfig.ICON_LOCATION_CENTER_LEFT),
    CENTER_RIGHT(FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT),
    BOTTOM_LEFT(FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT),
    BOTTOM_CENTER(FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER),
    BOTTOM_RIGHT(FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT);

    /**
     * Set once in the constructor, so each constant keeps its config value for good.
     */
    private final int value;

    IconLocation(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
