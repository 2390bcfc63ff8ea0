package com.tellelor.game;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.tellelor.game.core.Zone;
import com.tellelor.game.desktop.DesktopLauncher;
import com.tellelor.game.place.Gate;
import com.tellelor.game.place.Lobby;
import com.tellelor.game.place.PlayerProfileDialog;
import com.tellelor.game.place.TopRichDialog;
import com.tellelor.server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The desktop client in a window (a virtual display in CI) against the stand-in game server,
 * started once for all the job tests and driven the way a user drives it: text typed into fields
 * and clicks through the stage's input.
 */
public final class RunningClient {
    public static GameServer server;

    private RunningClient() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new GameServer();
        server.start(0);
        pointAt(server);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode((int) App.minW, (int) App.minH);
        config.setPreferencesConfig(".prefs-test/" + System.nanoTime() + "/", Files.FileType.External);
        config.disableAudio(true);
        Thread client = new Thread(() -> new Lwjgl3Application(new DesktopLauncher(), config), "client");
        client.setDaemon(true);
        client.start();
        waitFor(() -> UI.currentPlace instanceof Gate && find(TextButton.class, b -> true) != null);
    }

    /**
     * Points the client's settings at a server; the client reads them at each connection.
     */
    public static void pointAt(GameServer server) {
        String host = "127.0.0.1:" + server.getPort();
        System.setProperty("game.host", host);
        System.setProperty("game.ssl", "false");
        System.setProperty("game.http", "http://" + host);
        System.setProperty("game.crash", "http://" + host + "/crash_report.jsp");
    }

    public static <T> T onRender(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Gdx.app.postRunnable(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (Gdx.app == null || !onRender(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; the screen shows " + UI.currentPlace + " and "
                        + onRender(() -> findAll(Label.class, l -> l.isVisible()).stream().map(l -> l.getText().toString()).toList()));
            }
            Thread.sleep(100);
        }
    }

    /**
     * The actors on the stage of the given type that pass the test, in drawing order. Call it on
     * the render thread.
     */
    public static <T extends Actor> List<T> findAll(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(App.getStage().getRoot(), type, test, found);
        return found;
    }

    /**
     * The one drawn last (on top) of the actors findAll gives, or null.
     */
    public static <T extends Actor> T find(Class<T> type, Predicate<T> test) {
        List<T> found = findAll(type, test);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static <T extends Actor> void collect(Group group, Class<T> type, Predicate<T> test, List<T> found) {
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor) && test.test(type.cast(actor))) {
                found.add(type.cast(actor));
            }
            if (actor instanceof Group) {
                collect((Group) actor, type, test, found);
            }
        }
    }

    /**
     * The label that shows this text, where one is on the stage.
     */
    public static Label label(String text) {
        return find(Label.class, l -> l.getText().toString().equals(text));
    }

    public static TextButton button(String text) {
        return find(TextButton.class, b -> b.getText().toString().equalsIgnoreCase(text));
    }

    /**
     * Presses and releases the pointer over the middle of the actor, as a user's click does, once
     * nothing covers it (a spinner or a dialog); false while something does.
     */
    public static boolean click(Actor actor) {
        Stage stage = App.getStage();
        Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        Actor hit = stage.hit(middle.x, middle.y, true);
        if (hit == null || !hit.isDescendantOf(actor)) {
            return false;
        }
        Vector2 at = stage.stageToScreenCoordinates(middle);
        stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
        return true;
    }

    /**
     * Types the texts into the text fields inside the actor, in order, then clicks its button
     * (the button's text is the locale string of that key).
     */
    public static void typeAndClick(Actor within, String button, String... texts) throws Exception {
        onRender(() -> {
            List<VisTextField> fields = findAll(VisTextField.class, f -> f.isDescendantOf(within));
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
            return null;
        });
        waitFor(() -> click(find(TextButton.class, b -> b.isDescendantOf(within)
                && b.getText().toString().equalsIgnoreCase(App.getString(button)))));
    }

    /**
     * Logs in from the login screen as a user does; logInToLobby also waits for the lobby.
     */
    public static void logIn(String name, String password) throws Exception {
        typeAndClick(App.getStage().getRoot(), "LOGIN", name, password);
    }

    public static void logInToLobby(String name, String password) throws Exception {
        logIn(name, password);
        waitFor(() -> UI.currentPlace instanceof Lobby && !busy());
    }

    /** Logs in as demo and opens a card zone from the lobby's card games. */
    public static Zone enterZone(String code) throws Exception {
        logInToLobby("demo", "123456");
        waitFor(() -> click(button(App.getString("CARD_GAME"))));
        VisImageButton tile = onRender(() -> find(VisImageButton.class,
                b -> b.getStyle().imageUp == App.getDrawable("ic_" + code)));
        waitFor(() -> {
            ((ScrollPane) tile.getParent().getParent().getParent()).scrollTo(tile.getX(), 0, tile.getWidth(), 1);
            return click(tile);
        });
        waitFor(() -> UI.currentPlace instanceof Zone && UI.currentPlace.getUI() != null && !busy());
        return (Zone) UI.currentPlace;
    }

    /**
     * Another player's profile, opened as a user opens it from the lobby: the header's top-rich
     * list, then that player's row.
     */
    public static PlayerProfileDialog openProfile(String fullName) throws Exception {
        waitFor(() -> UI.currentPlace.getUI().getX() == 0
                && clickFound(find(VisImageButton.class, b -> b.getStyle().imageUp == App.getDrawable("ic_rank"))));
        waitFor(() -> find(TopRichDialog.class, d -> !d.hasActions()) != null && label(fullName) != null);
        // Found apart: the stage's child lists can't be walked inside another walk of them.
        Label row = onRender(() -> label(fullName));
        waitFor(() -> clickFound(find(Button.class, b -> row.isDescendantOf(b))));
        waitFor(() -> find(PlayerProfileDialog.class, d -> true) != null && !busy());
        return onRender(() -> find(PlayerProfileDialog.class, d -> true));
    }

    /**
     * Clicks the actor as click does, once it is found: false while it is not.
     */
    public static boolean clickFound(Actor actor) {
        return actor != null && click(actor);
    }

    /**
     * Whether a label showing this text is on the stage, as in an alert.
     */
    public static boolean alertShows(String text) {
        Label label = label(text);
        return label != null && label.getStage() != null;
    }

    /**
     * Whether the spinner that blocks input during a move between places or a request is up.
     */
    public static boolean busy() {
        for (Actor actor : App.getStage().getRoot().getChildren()) {
            if (actor instanceof HorizontalGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back at the login screen with no dialog open and nothing moving, as a test expects to begin.
     */
    public static void atGate() throws Exception {
        waitFor(() -> !busy());
        onRender(() -> {
            for (VisDialog dialog : findAll(VisDialog.class, d -> true)) {
                dialog.remove();
            }
            if (!(UI.currentPlace instanceof Gate)) {
                App.instance.closeWsClient();
                new Gate(null).open("fade", null, false);
            }
            return null;
        });
        waitFor(() -> UI.currentPlace instanceof Gate && button(App.getString("LOGIN")) != null && !busy());
    }
}
