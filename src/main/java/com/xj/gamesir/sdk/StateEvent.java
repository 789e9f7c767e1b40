/*
 * Pairs a connection state code with the FoundDevice it concerns; both are filled through setters.
 */
package com.xj.gamesir.sdk;

/**
 * A connection state of a found device.
 */
public class StateEvent {

    private int state;
    private FoundDevice foundDevice;

    public void setState(int state) {
        this.state = state;
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice foundDevice) {
        this.foundDevice = foundDevice;
    }
}
