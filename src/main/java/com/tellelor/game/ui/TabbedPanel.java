/*
 * Tab strip plus a content area whose content the subclass builds for each tab on demand. Inside a
 * TabbedDialog the panel draws into the dialog's title and content cells; otherwise it uses its
 * own two cells. The checked tab is saved in preferences under the panel name and restored when
 * the strip is first built, falling back to the default tab name. A tab whose panel asks for
 * exclusive display is pushed onto the dialog's stack as a separate page instead of replacing the
 * content.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public abstract class TabbedPanel extends VisTable {
	private Button currentTab;
	private String currentTabName;
	private Actor currentTabPanel;
	private TabbedDialog dialog;
	private final String panelName;
	private final String defaultTabName;

	private Table tabContainer;
	private Cell tabContainerCell;
	private Cell contentCell;
	private ButtonGroup<VisTextButton> tabGroup;

	public TabbedPanel(String panelName, String currentTabName, String defaultTabName) {
		defaults().space(12);
		tabContainerCell = add();
		row();
		contentCell = add().grow();

		this.panelName = panelName;
		this.defaultTabName = defaultTabName;

		// A given tab name is stored as the saved preference, so the strip, which is built later,
		// opens on that tab.
		if (currentTabName != null && !currentTabName.isEmpty()) {
			UI.savePref(panelName, "tabName", currentTabName);
		}
	}

	public Table getTabContainer() {
		// Built once; later calls return the same table and keep its checked button.
		if (tabContainer != null) {
			return tabContainer;
		}
		tabGroup = new ButtonGroup<>();
		tabContainer = new Table();
		tabContainer.defaults().space(12);

		String tabName = UI.getPref(panelName, "tabName");
		if (tabName == null || tabName.isEmpty()) {
			tabName = defaultTabName;
		}
		buildTabContainer(tabName);
		return tabContainer;
	}

	protected void buildTabContainer(String currentTabName) {
		getTabContainer().clearChildren();
		tabGroup.clear();
		//create tab buttons
		for (String tabName : getTabNames()) {
			addTab(getTabContainer(), tabName);
		}

		//current tab
		for (VisTextButton tabButton : tabGroup.getButtons()) {
			if (tabButton.getName().equals(currentTabName)) {
				tabButton.setChecked(true);
				break;
			}
		}
	}

	private void addTab(Table container, final String tabName) {
		// Looks up a title scoped to this panel first, then falls back to the bare tab name.
		String tabTitle = App.getString(panelName + "." + tabName);
		if (tabTitle == null || tabTitle.isEmpty()) {
			tabTitle = App.getString(tabName);
		}
		final VisTextButton button = new VisTextButton(tabTitle, "btn_tab");
		button.setName(tabName);
		UI.addClickCallback(button, new Callback() {
			@Override
			public void call() {
				button.setChecked(false);

				loadContent();
				// Saves the tab that loadContent left current. That is still the previous tab when
				// the clicked one opened as a separate page.
				UI.savePref(panelName, "tabName", currentTabName);
			}
		});
		container.add(button).size(180, 61);
		tabGroup.add(button);
	}

	public void changeTab(String tabName) {
		if (tabName == null || tabName.isEmpty()) {
			return;
		}
		((VisTextButton) getTabContainer().findActor(tabName)).setChecked(true);
		loadContent();
	}

	public void show(TabbedDialog dialog) {
		this.dialog = dialog;
		loadContent();
	}

	public void loadContent() {
		Cell tabsCell = dialog != null ? dialog.tabContainerCell : tabContainerCell;
		Cell contentContainer = dialog != null ? dialog.contentCell : contentCell;

		tabsCell.setActor(getTabContainer());

		String tabName = tabGroup.getChecked().getName();
		//do not reload if the checked tab and the current tab are the same
		if (currentTabName != null && currentTabName.equals(tabName)) {
			currentTab = tabGroup.getChecked();
			contentContainer.setActor(currentTabPanel);
			return;
		}
		try {
			Actor panel = createTabPanel(tabName);
			// An exclusive panel becomes a new page of the dialog while this panel keeps its
			// current tab. If no tab was ever loaded, the first tab is built so there is content
			// to return to.
			if (dialog != null && panel instanceof TabbedPanel
					&& ((TabbedPanel)panel).showExclusiveInTabbedDialog()){
				//show in a dialog
				dialog.showPanel((TabbedPanel) panel);

				//recreate the current panel
				if (currentTab == null) {
					currentTab = tabGroup.getButtons().first();
					currentTabName = currentTab.getName();
					currentTabPanel = createTabPanel(currentTabName);
				}
			}else{
				contentContainer.setActor(panel);

				currentTabName = tabName;
				currentTab = tabGroup.getChecked();
				currentTabPanel = panel;

				// A nested tabbed panel gets no dialog, so it fills its own cells inside this
				// content.
				if (panel instanceof TabbedPanel) {
					((TabbedPanel) panel).show(null);
				}
			}
			// Moves the check mark back to the current tab, which differs from the clicked tab
			// after an exclusive page opens.
			currentTab.setChecked(true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}

	public String getCurrentTabName() {
		return currentTabName;
	}

	public abstract String[] getTabNames();

	public abstract Actor createTabPanel(String tabName) throws Exception;

	/**
	 * Whether this panel is shown as a separate page of the parent dialog instead of inside the tab content.
	 */
	public boolean showExclusiveInTabbedDialog() {
		return false;
	}
}
