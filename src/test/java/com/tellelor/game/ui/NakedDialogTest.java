/*
 * Checks NakedDialog's registry of one open dialog per class. Showing a class that already has an
 * instance brings that dialog to the front of its parent. Hiding a dialog drops it from both the
 * registry and its parent.
 */
package com.tellelor.game.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import org.junit.jupiter.api.Test;

class NakedDialogTest {

    /**
     * layoutUI does nothing, so the dialog can be made and hidden with nothing laid out.
     */
    static class TestDialog extends NakedDialog {
        @Override
        protected void layoutUI(boolean recreate) {
        }
    }

    @Test
    void aShownClassIsBroughtToTheFrontAndNotMadeAgain() {
        Group root = new Group();
        TestDialog dialog = new TestDialog();
        root.addActor(dialog);
        // A second actor after the dialog makes the dialog not the last child, so the check below
        // shows that show moved it.
        root.addActor(new Actor());
        NakedDialog.setInstance(TestDialog.class, dialog);
        try {
            NakedDialog.show(TestDialog.class, new NakedDialog.NakedDialogFactory() {
                @Override
                public NakedDialog create() {
                    // fail throws, so this factory can only end the test; any call to it means
                    // show made a second dialog.
                    return fail("a second dialog of the class was made");
                }
            });
            // peek gives the last child, which is drawn on top.
            assertSame(dialog, root.getChildren().peek());
            assertSame(dialog, NakedDialog.instanceByClass.get(TestDialog.class));
        } finally {
            // Clears the registry entry so the other test starts with none.
            NakedDialog.setInstance(TestDialog.class, null);
        }
    }

    @Test
    void aDialogLeavingItsParentFreesItsClass() {
        Group root = new Group();
        TestDialog dialog = new TestDialog();
        root.addActor(dialog);
        NakedDialog.setInstance(TestDialog.class, dialog);

        // Only hide is called here, with no setInstance(null), so the clearing seen below comes
        // from the dialog leaving its parent.
        dialog.hide();

        assertFalse(NakedDialog.instanceByClass.containsKey(TestDialog.class));
        assertFalse(root.getChildren().contains(dialog, true));
    }
}
