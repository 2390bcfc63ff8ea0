package com.tellelor.game.ui;

/**
 * A stage child that lays itself out again when the app is resized.
 */
public interface AppResizeAware {
    void resize(boolean orientationChanged);
}
