/*
 * Dialog that keeps a stack of tabbed panels and shows the newest one, with a back button that
 * steps back to earlier ones. Each panel draws its tab buttons into the title cell and its content
 * into a fixed 880 by 520 cell, both taken from this dialog. All access to the stack is
 * synchronized on the list.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;

import java.util.LinkedList;

public abstract class TabbedDialog extends AppDialog {
	public Cell tabContainerCell;
	public Cell contentCell;
	public final LinkedList<TabbedPanel> panels = new LinkedList<>();
	//back button that allows to return to the previous panel
	public VisImageButton backButton = new VisImageButton("back-window");

	public TabbedDialog() {
		super("", true, false, true);
		backButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				hideCurrentPanel();
			}
		});

		backButton.addListener(new ClickListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Stops the touch-down from propagating to the button's parents. Returning true
				// keeps the touch so the click can still complete.
				event.cancel();
				return true;
			}
		});

		backButton.setSize(backButton.getStyle().imageUp.getMinWidth(), backButton.getStyle().imageUp.getMinHeight());
		backButton.setPosition(75, -68, Align.bottomLeft);
		// Each panel's tab buttons later replace the title label in this cell.
		tabContainerCell = getTitleTable().getCell(getTitleLabel());
	}

	@Override
	protected void createUI(Table contentTable) {
		getButtonsTable().pad(24).padBottom(60).defaults().space(12);
		contentTable.pad(24);
		contentCell = contentTable.add().width(880).height(520);
	}

	/**
	 * Show a panel
	 */
	public void showPanel(TabbedPanel panel) {
		synchronized (panels) {
			panels.add(panel);
			panel.show(this);
			// The back button appears only when there is an earlier panel to return to and the
			// subclass allows it.
			if (panels.size() > 1 && isShowBackButton()) {
				getTitleTable().addActor(backButton);
			} else {
				backButton.remove();
			}
		}
	}

	/**
	 * Hide current panel and return to the previous panel.
	 */
	public void hideCurrentPanel() {
		synchronized (panels) {
			// The first panel is never removed, so going back from the root does nothing.
			if (panels.size() > 1) {
				panels.removeLast();
				TabbedPanel previousPanel = panels.getLast();
				previousPanel.show(this);

				if (panels.size() > 1 && isShowBackButton()) {
					//display back button
					getTitleTable().addActor(backButton);
				} else {
					backButton.remove();
				}
			}
		}
	}

	protected boolean isShowBackButton() {
        return true;
    }
}
