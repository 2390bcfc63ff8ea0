package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.ui.AppResizeAware;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A floating bubble on the stage root: a draggable head button at (0, 0) that opens and closes
 * its content. At most one instance per class is live; they stay over every place and dialog.
 */
public abstract class FloatAccordion extends Group implements AppResizeAware {

    public interface FloatAccordionFactory {
        FloatAccordion create();
    }

    public static final Map<Class<? extends FloatAccordion>, FloatAccordion> instanceByClass = new LinkedHashMap<>();

    /**
     * Null when no accordion of that class is live.
     */
    @SuppressWarnings("unchecked")
    public static <T extends FloatAccordion> T getInstance(Class<T> cls) {
        return (T) instanceByClass.get(cls);
    }

    /**
     * Creates the accordion only the first time; later calls put the same one back on top.
     */
    public static void show(Class<? extends FloatAccordion> cls, FloatAccordionFactory factory) {
        FloatAccordion accordion = instanceByClass.get(cls);
        if (accordion == null) {
            accordion = factory.create();
            instanceByClass.put(cls, accordion);
        }
        if (accordion.getStage() == null) {
            App.getStage().addActor(accordion);
        }
        accordion.setVisible(true);
        accordion.toFront();
    }

    /**
     * Removes every accordion, which also stops their polling; the next show creates new ones.
     */
    public static void hideAll() {
        for (FloatAccordion accordion : instanceByClass.values()) {
            accordion.remove();
        }
        instanceByClass.clear();
    }

    protected String key;

    /**
     * 0 collapsed, 1 expanded.
     */
    protected int state;

    protected Group content;

    public FloatAccordion(String key) {
        this.key = key;
        // Where the head was when the finger went down; a tap that moved it is a drag, not a
        // toggle.
        final Vector2 pressPosition = new Vector2();
        Button head = App.createImageButton("ic_" + key, new Callback() {
            @Override
            public void call() {
                if (pressPosition.dst(getX(), getY()) > 8) {
                    return;
                }
                state = state == 1 ? 0 : 1;
                updateState();
                toFront();
            }
        });
        head.setPosition(0, 0, Align.center);
        addActor(head);
        App.applyDragHandler(head, this, new Runnable() {
            @Override
            public void run() {
                pressPosition.set(getX(), getY());
                toFront();
            }
        }, null);

        // Built here, before the subclass constructor body runs, which may already use it.
        content = createContent();
        state = 0;
        // The reward jar hangs its panel downward, so it starts near the top; the mini-game ring
        // needs room all around, so it starts halfway down. Both keep clear of the left column.
        if ("reward_jar".equals(key)) {
            setPosition(App.clientWidth - 300, App.clientHeight - 120);
        } else {
            setPosition(App.clientWidth - 200, App.clientHH);
        }
    }

    public abstract Group createContent();

    /**
     * Expanding puts the content behind the head and grows it out of the head; collapsing shrinks
     * it back and takes it off.
     */
    public void updateState() {
        content.clearActions();
        if (state == 1) {
            addActorAt(0, content);
            content.addAction(Actions.parallel(Actions.scaleTo(1, 1, 0.25f), Actions.rotateTo(0, 0.25f)));
        } else if (state == 0) {
            content.addAction(Actions.sequence(
                    Actions.parallel(Actions.scaleTo(0, 0, 0.25f), Actions.rotateTo(360, 0.25f)),
                    Actions.removeActor()));
        }
    }

    public Preferences getPreferences() {
        return Gdx.app.getPreferences(key);
    }

    /**
     * Keeps the head on screen after the window shrinks.
     */
    @Override
    public void resize(boolean orientationChanged) {
        setPosition(MathUtils.clamp(getX(), 0, App.clientWidth), MathUtils.clamp(getY(), 0, App.clientHeight));
    }
}
