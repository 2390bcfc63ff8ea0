package com.tellelor.game.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.file.FileChooser;
import com.kotcrab.vis.ui.widget.file.FileChooserAdapter;
import com.kotcrab.vis.ui.widget.file.FileTypeFilter;
import com.tellelor.game.App;
import com.tellelor.game.FacebookAuthenticator;
import com.tellelor.game.GoogleAuthenticator;
import com.tellelor.game.GalleryChooser;
import com.tellelor.game.JavaExApp;
import com.tellelor.signin.SignInStandIn;

/**
 * The desktop start. System properties point the client at its server: game.host (host:port of
 * the WebSocket), game.ssl (false for ws://), game.http (base URL of the HTTP pages) and
 * game.crash (the crash report page); without them the client keeps the hosts the code names.
 * game.signin names the account the sign-in stand-in signs in to; without it there is no Google
 * or Facebook sign-in.
 */
public class DesktopLauncher extends JavaExApp {

    private final SignInStandIn signIn = System.getProperty("game.signin") == null ? null
            : new SignInStandIn(System.getProperty("game.signin"));

    @Override
    public GoogleAuthenticator getGoogleAuthenticator() {
        return signIn;
    }

    @Override
    public FacebookAuthenticator getFacebookAuthenticator() {
        return signIn;
    }

    @Override
    public String getPlatform() {
        return "desktop";
    }

    @Override
    public String getServerHost() {
        return System.getProperty("game.host", super.getServerHost());
    }

    @Override
    public boolean isServerUseSSL() {
        return Boolean.parseBoolean(System.getProperty("game.ssl", "true"));
    }

    @Override
    public String getServerHttpURL() {
        return System.getProperty("game.http", super.getServerHttpURL());
    }

    @Override
    public String getCrashReportURL() {
        return System.getProperty("game.crash", super.getCrashReportURL());
    }

    /**
     * Picks a picture file in the window with VisUI's file chooser; a desktop has no camera, so
     * both ways pick a file. Cancelling hands back null.
     */
    @Override
    public GalleryChooser getGalleryChooser() {
        return (title, fromCamera, cb) -> {
            FileChooser.setDefaultPrefsName("com.tellelor.game.filechooser");
            FileChooser chooser = new FileChooser(title, FileChooser.Mode.OPEN);
            FileTypeFilter filter = new FileTypeFilter(false);
            filter.addRule(title, "png", "jpg", "jpeg", "bmp");
            chooser.setFileTypeFilter(filter);
            chooser.setListener(new FileChooserAdapter() {
                @Override
                public void selected(Array<FileHandle> files) {
                    cb.call(files.first().readBytes());
                }

                @Override
                public void canceled() {
                    cb.call(null);
                }
            });
            App.getStage().addActor(chooser.fadeIn());
        };
    }

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Game");
        config.setWindowedMode((int) App.minW, (int) App.minH);
        new Lwjgl3Application(new DesktopLauncher(), config);
    }
}
