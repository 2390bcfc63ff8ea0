/*
 * Shows the player's profile tabs in one dialog and keeps at most one open through the static
 * instance. show either opens a new dialog on the requested tab or switches the open one; remove
 * clears the reference so the next show opens a fresh dialog. The nested panel maps tab names to
 * panels and drops SAFE_BOX when App.instance.hideSensitiveFunction is set.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.ui.CurrencyTabbedPanel;
import com.tellelor.game.ui.TabbedDialog;
import com.tellelor.game.ui.TabbedPanel;

public class CPlayerProfileTabbedDialog extends TabbedDialog {
  /**
   * Set by the constructor and cleared in remove; other panels read it to reload the current tab.
   */
  public static CPlayerProfileTabbedDialog instance;

  public static void show(String initialTabName) {
    if (instance == null) {
      App.showDialog(new CPlayerProfileTabbedDialog(initialTabName));
    } else {
      instance.changeTab(initialTabName);
    }
  }

  private CPlayerProfileTabbedPanel mainPanel;

  private CPlayerProfileTabbedDialog(String initialTabName) {
    instance = this;
    mainPanel = new CPlayerProfileTabbedPanel(initialTabName);
  }

  @Override
  protected void createUI(Table container) {
    super.createUI(container);

    // The content area is fixed at 857.6 by 448.
    contentCell.size(857.6f, 448.0f);

    showPanel(mainPanel);
  }

  private void changeTab(String tabName) {
    mainPanel.changeTab(tabName);
  }

  public void reloadTab() {
    mainPanel.reloadTab();
  }

  /**
   * Clearing instance before removal lets show create a new dialog after this one closes.
   */
  @Override
  public boolean remove() {
    instance = null;
    return super.remove();
  }

  static class CPlayerProfileTabbedPanel extends TabbedPanel {
    private CPlayerProfileTabbedPanel(String initialTabName) {
      super("CPLAYER_PROFILE", initialTabName, "PROFILE");
    }

    @Override
    public String[] getTabNames() {
      // With sensitive functions hidden, the SAFE_BOX tab is left out of the list.
      if (App.instance.hideSensitiveFunction)
        return new String[]{"PROFILE", "SECURITY", "STORE", "HISTORY"};

      return new String[]{"PROFILE", "SECURITY", "SAFE_BOX", "STORE", "HISTORY"};
    }

    @Override
    public Actor createTabPanel(String tabName) throws Exception  {
      switch (tabName) {
        case "PROFILE":
          return new CPlayerProfilePanel();

        case "SECURITY":
          return new CPlayerSecurityPanel();

        case "SAFE_BOX":
          return new CPlayerSafeBoxPanel();

        case "STORE":
          return new MarketTabbedPanel(null, null);

        case "HISTORY":
          return new CurrencyTabbedPanel("CPLAYER_PROFILE.HISTORY", -1) {
            @Override
            public Actor createTabPanel(int currency) {
              return new AccountHistoryPanel(currency);
            }
          };
      }

      // Any name not matched above falls back to the profile panel.
      return new CPlayerProfilePanel();
    }

    /**
     * Rebuilds the tab container for the current tab and then reloads its content, so that tab's
     * data is fetched again.
     */
    public void reloadTab() {
      buildTabContainer(getCurrentTabName());
      loadContent();
    }
  }
}
