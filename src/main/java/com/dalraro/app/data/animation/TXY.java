/*
 * Mutable holder of a time, x and y coordinates, and a wave counter.
 */
package com.dalraro.app.data.animation;

public class TXY {
    public double t;
    public double x;
    public double y;
    public int wave;

    public TXY() {
        this.wave = 0;
    }
}
