/*
 * Holds an immutable RGB pen colour; BridgeTest shows changePencilColor writing these three
 * channels into the page's colour string with alpha 1.
 */
package com.melderel.ev.whiteboard;

/**
 * A pen colour, each channel from 0 to 255.
 */
public class PenColorMode {
    private final int r;
    private final int g;
    private final int b;

    public PenColorMode(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }
}
