/*
 * Checks that FloatAccordion.show keeps one accordion per class on the stage root and reuses it on
 * a second call. It also checks that hideAll takes the accordion off the stage and forgets it.
 * Every step runs inside onRender on the client's render thread.
 */
package com.tellelor.game.place;

import static com.tellelor.game.RunningClient.onRender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.tellelor.game.App;
import com.tellelor.game.RunningClient;

import org.junit.jupiter.api.Test;

/**
 * Runs in the client, whose skin the accordion's head button needs.
 */
class FloatAccordionTest {

    static class Bubble extends FloatAccordion {
        /**
         * Never reset, so the count of 1 below holds only while this test is the only one that
         * builds a Bubble.
         */
        static int made;

        Bubble() {
            super("chat");
            made++;
        }

        @Override
        public Group createContent() {
            return new Group();
        }
    }

    @Test
    void aClassHasOneAccordionOnTheStageUntilHideAll() throws Exception {
        RunningClient.start();
        onRender(() -> {
            FloatAccordion.show(Bubble.class, Bubble::new);
            Bubble first = FloatAccordion.getInstance(Bubble.class);
            // The second show must not call the factory again.
            FloatAccordion.show(Bubble.class, Bubble::new);
            assertEquals(1, Bubble.made);
            assertSame(first, FloatAccordion.getInstance(Bubble.class));
            assertSame(App.getStage().getRoot(), first.getParent());

            FloatAccordion.hideAll();
            assertNull(FloatAccordion.getInstance(Bubble.class));
            assertNull(first.getParent());
            return null;
        });
    }
}
