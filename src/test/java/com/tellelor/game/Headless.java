package com.tellelor.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

/**
 * Starts one libGDX application without a window for the tests that need Gdx.app, Gdx.files or
 * preferences (kept in a fresh folder under the home folder). It has no OpenGL.
 */
public final class Headless {
    private Headless() {
    }

    public static synchronized void start() {
        if (Gdx.app != null) {
            return;
        }
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = ".prefs-test/" + System.nanoTime() + "/";
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);
    }
}
