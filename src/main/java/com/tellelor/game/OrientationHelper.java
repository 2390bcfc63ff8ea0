package com.tellelor.game;

/**
 * Turns the screen on platforms that can.
 */
public interface OrientationHelper {
    void setOrientation(int orientation);
}
