package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.tellelor.game.App;
import com.tellelor.game.place.EvenOddBetDialog;
import com.tellelor.game.place.HighLowBetImpDialog;
import com.tellelor.game.place.HolySwordSlotDialog;
import com.tellelor.game.place.MiniPokerDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A floating mini-game window. It is not modal, stays usable above exclusive dialogs and shows at
 * most one instance per class. Children are laid out around (0, 0), so the group's position is the
 * centre of the dialog.
 */
public abstract class NakedDialog extends Group implements AppResizeAware {

    /**
     * The dialog on the stage for each concrete class, keyed by getClass(). An entry lives from
     * show(Stage) until the dialog leaves the stage.
     */
    public static final Map<Class<?>, NakedDialog> instanceByClass = new LinkedHashMap<>();

    public interface NakedDialogFactory {
        NakedDialog create();
    }

    /**
     * Brings the shown dialog of the class to the front, or creates one and shows it on the next
     * frame.
     */
    public static void show(Class<? extends NakedDialog> cls, NakedDialogFactory factory) {
        NakedDialog dialog = instanceByClass.get(cls);
        if (dialog != null) {
            dialog.toFront();
            return;
        }
        App.showDialog(factory.create());
    }

    public static NakedDialogFactory getHighlowFactory() {
        return new NakedDialogFactory() {
            @Override
            public NakedDialog create() {
                return new HighLowBetImpDialog();
            }
        };
    }

    public static NakedDialogFactory getEvenOddFactory() {
        return new NakedDialogFactory() {
            @Override
            public NakedDialog create() {
                return new EvenOddBetDialog();
            }
        };
    }

    public static NakedDialogFactory getMiniPokerFactory() {
        return new NakedDialogFactory() {
            @Override
            public NakedDialog create() {
                return new MiniPokerDialog();
            }
        };
    }

    public static NakedDialogFactory getHolySwordFactory() {
        return new NakedDialogFactory() {
            @Override
            public NakedDialog create() {
                return new HolySwordSlotDialog();
            }
        };
    }

    /**
     * A null dialog removes the entry of the class.
     */
    protected static void setInstance(Class<?> cls, NakedDialog dialog) {
        if (dialog == null) {
            instanceByClass.remove(cls);
        } else {
            instanceByClass.put(cls, dialog);
        }
    }

    public void show(Stage stage) {
        setInstance(getClass(), this);
        resize(true);
        stage.addActor(this);
    }

    public void hide() {
        remove();
    }

    /**
     * However the dialog leaves the stage, its class may be shown again afterwards.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage == null) {
            setInstance(getClass(), null);
        }
    }

    /**
     * Centres the dialog on the client area. A rebuild clears the children first, since layoutUI
     * adds them all again; subclasses may place the dialog elsewhere in layoutUI.
     */
    @Override
    public void resize(boolean recreate) {
        setPosition(App.clientHW, App.clientHH);
        if (!recreate) {
            return;
        }
        clearChildren();
        try {
            layoutUI(recreate);
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    protected abstract void layoutUI(boolean recreate) throws Exception;
}
