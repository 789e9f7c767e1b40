/*
 * A mutable holder for one gamepad's analog state that travels to
 * IGameSirEventListener.onGamesirAxisEvent. Whoever reads the pad fills it through the setters,
 * and the game's listener reads it back through the getters. The class does no range or
 * consistency checks of its own, so any float a setter is given is kept as it is.
 */
package com.xj.gamesir.sdk;

import android.view.MotionEvent;

/**
 * The sticks, triggers and hat of a gamepad. The motion event is set only on the key path; the
 * SPP and BLE paths have none.
 */
public class AxisEvent {

    private long eventTime;
    /**
     * Tells the listener which pad these values belong to, so input from several pads can be told
     * apart.
     */
    private int gamepadIndex;
    /**
     * The stick fields follow the MotionEvent axis names: the left stick on X and Y, and the right
     * stick on Z and RZ.
     */
    private float left3DX;
    private float left3DY;
    private float right3DZ;
    private float right3DRZ;
    private float l2;
    private float r2;
    private float hatX;
    private float hatY;
    /**
     * Left null until a setter is called, so a listener has to check it before use.
     */
    private MotionEvent montionEvent;

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }

    public float getLeft3DX() {
        return left3DX;
    }

    public void setLeft3DX(float left3DX) {
        this.left3DX = left3DX;
    }

    public float getLeft3DY() {
        return left3DY;
    }

    public void setLeft3DY(float left3DY) {
        this.left3DY = left3DY;
    }

    public float getRight3DZ() {
        return right3DZ;
    }

    public void setRight3DZ(float right3DZ) {
        this.right3DZ = right3DZ;
    }

    public float getRight3DRZ() {
        return right3DRZ;
    }

    public void setRight3DRZ(float right3DRZ) {
        this.right3DRZ = right3DRZ;
    }

    public float getL2() {
        return l2;
    }

    public void setL2(float l2) {
        this.l2 = l2;
    }

    public float getR2() {
        return r2;
    }

    public void setR2(float r2) {
        this.r2 = r2;
    }

    public float getHatX() {
        return hatX;
    }

    public void setHatX(float hatX) {
        this.hatX = hatX;
    }

    public float getHatY() {
        return hatY;
    }

    public void setHatY(float hatY) {
        this.hatY = hatY;
    }

    public MotionEvent getMontionEvent() {
        return montionEvent;
    }

    public void setMontionEvent(MotionEvent montionEvent) {
        this.montionEvent = montionEvent;
    }
}
