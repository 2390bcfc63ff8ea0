/*
 * Opens a tabbed dialog sized 857 by 448 showing a market panel for the given tab, with the back
 * button shown unless the constructor turns it off. The optional argument is passed to the panel
 * along with the tab name.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.place.MarketTabbedPanel;
import com.tellelor.game.ui.TabbedDialog;

public class ShowMarketCallback implements Callback {

	/**
	 * Defaults to true, so the one-argument constructor always shows the back button.
	 */
	private boolean showBackButton = true;
	private final String tabName;
	private String argument;

	public ShowMarketCallback(String tabName) {
		this.tabName = tabName;
	}

	public ShowMarketCallback(String tabName, boolean showBackButton) {
		this.tabName = tabName;
		this.showBackButton = showBackButton;
	}

	@Override
	public void call() throws Exception {
		TabbedDialog dialog = new TabbedDialog() {
			@Override
			protected boolean isShowBackButton() {
				return ShowMarketCallback.this.showBackButton;
			}

			@Override
			protected void createUI(Table contentTable) {
				super.createUI(contentTable);
				contentCell.size(857, 448);
				// argument is read when createUI runs, so setArgument has to be called before the
				// dialog builds its UI; it stays null if never set.
				showPanel(new MarketTabbedPanel(ShowMarketCallback.this.tabName, ShowMarketCallback.this.argument));
			}
		};
		App.showDialog(dialog);
	}

	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}
}
