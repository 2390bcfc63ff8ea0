package com.tellelor.game;

/**
 * The platform's picture picker, from the gallery or the camera.
 */
public interface GalleryChooser {
    void showChooserDialog(String title, boolean fromCamera, Callback cb);

    /**
     * Receives the chosen image; null means the choice was cancelled.
     */
    interface Callback {
        void call(byte[] imageBytes);
    }
}
