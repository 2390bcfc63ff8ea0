/*
 * Builds the signed-in player's profile tab from a server round trip. The constructor sends a
 * PLAYER_PROFILE request with selector byte -2, and the reply handler decodes the sign-up time,
 * gender, location fields and a list of per-game records, then hands them to layoutUI. layoutUI is
 * reached only from that handler, so the panel stays empty until the reply arrives, and calling
 * init again rebuilds it. The left column shows the avatar, name and star balance taken from the
 * local CPlayer. The right column holds a scrollable win/loss/draw table and buttons for changing
 * the password or logging out.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Date;
import java.util.LinkedList;

public class CPlayerProfilePanel extends VisTable {
  public CPlayerProfilePanel() throws Exception {
    init();
  }

  /**
   * The reply is read positionally, so every read in the handler must follow the exact field order
   * and types the server writes for selector -2; reordering or skipping a read shifts every field
   * after it.
   */
  public void init() throws Exception {
    OutboundMessage outbound = new OutboundMessage("PLAYER_PROFILE");
    outbound.writeLong(App.getCPlayer().getId());
    outbound.writeByte((byte) -2);
    outbound.writeAscii("");
    outbound.writeAscii("");

    App.send(outbound, new ResponseProcessor() {
      @Override
      public void process(InboundMessage in) throws Exception {
        long signUpTime = in.readLong();
        byte gender = in.readByte();
        String countryCode = in.readAscii();
        String address = in.readString();
        String city = in.readString();

        LinkedList<GameRecord> gameRecordList = new LinkedList<GameRecord>();
        // The count is a signed byte, so only 0 to 127 records can drive the loop; a negative
        // value leaves the list empty and the table shows only its header.
        byte gameTypeCount = in.readByte();
        for (int i = 0; i < gameTypeCount; i++) {
          GameRecord gr = new GameRecord();
          gr.gameId = in.readAscii();
          gr.gameName = in.readString();
          gr.levelName = in.readString();
          // The byte is widened to int and later compared with App.CURRENCY_CHIP to pick the
          // currency label.
          gr.currency = in.readByte();
          gr.win = in.readInt();
          gr.lost = in.readInt();
          gr.draw = in.readInt();
          gr.level = in.readShort();
          gr.score = in.readLong();
          gr.previousScore = in.readLong();
          gr.nextScore = in.readLong();

          gameRecordList.add(gr);
        }

        layoutUI(new Date(signUpTime), gender, countryCode, address, city, gameRecordList);
      }
    }, true, true);
  }

  /**
   * Plain holder filled field by field in the same order the reply is read.
   */
  private static class GameRecord {
    public String gameId;
    public String gameName;
    public String levelName;
    public int currency;
    public int win;
    public int lost;
    public int draw;

    public short level;
    public long score;
    public long previousScore;
    public long nextScore;
  }

  private void layoutUI(Date signUpTime, byte gender, String countryCode, String address, String city,
                        LinkedList<GameRecord> gameRecordList) {
    // Clearing first lets a repeated init replace the layout instead of appending a second copy.
    clearChildren();
    defaults().space(10.8f);

    CPlayer player = App.getCPlayer();

    VisTable left = new VisTable();
    Button avatar = UI.createAvatarButton(player.getId(), player.getAvatar(), "player97border", 7, new BuyAvatarCallback());
    VisImage icon = new VisImage("ic_camera");
    // place the camera icon on the avatar's rim, at -45 degrees from its centre
    float r = 54.4f;
    // r is half the 108.8 avatar size, so (r, r) is the avatar's centre; with theta at -45
    // degrees, x = 54.4 + 54.4 * 0.7071 ≈ 92.9 and y = 54.4 - 38.5 ≈ 15.9, the lower-right rim in
    // scene2d's y-up coordinates.
    double theta = -Math.PI / 4.0;
    icon.setPosition((float)(r + r * Math.cos(theta)), (float)(r + r * Math.sin(theta)), Align.center);
    avatar.addActor(icon);

    VisTable infoTable = new VisTable();
    infoTable.background("textfield");
    infoTable.pad(10.8f).defaults().space(9.6f);

    // Spans two columns because each attribute row below holds an icon cell and a label cell.
    infoTable.add(avatar).size(108.8f).colspan(2).padTop(10.8f).padBottom(10.8f).row();
    // The name label gets an actor name so it can be found by name in the stage tree.
    addAttr(infoTable, player.isMale() ? "ic_male" : "ic_female", player.getFullName()).getActor().setName("cplayerFullName");
    addAttr(infoTable, "currency" + App.CURRENCY_STAR,
        StringUtil.formatLongMoney(player.getStarBalance()));

    left.add(infoTable).grow();
    // The left and right-upper panels are both 368 high so the top row lines up; the row ends at
    // the right panel so the buttons start a new row.
    add(left).size(256.0f, 368.0f);

    VisTable statsTable = new VisTable();

    statsTable.top().defaults().space(1.0f);

    // Five header cells; each data row below must add exactly five cells in the same order to stay
    // under the right headings.
    addDataCell(statsTable, getString("GAME"), "game-stats-table-header");
    addDataCell(statsTable, getString("CURRENCY"), "game-stats-table-header");

    addDataCell(statsTable, getString("W"), "game-stats-table-header");
    addDataCell(statsTable, getString("L"), "game-stats-table-header");
    addDataCell(statsTable, getString("D"), "game-stats-table-header");

    statsTable.row();

    for (GameRecord gameRecord : gameRecordList) {
      String gameName = gameRecord.gameName;
      addDataCell(statsTable, gameName, "game-stats-table-data");
      // Any currency value other than CURRENCY_CHIP is labelled as STAR.
      addDataCell(statsTable, gameRecord.currency == App.CURRENCY_CHIP ? getString("CHIP") : getString("STAR"), "game-stats-table-data");

      addDataCell(statsTable, StringUtil.formatMoney(gameRecord.win), "game-stats-table-data");
      addDataCell(statsTable, StringUtil.formatMoney(gameRecord.lost), "game-stats-table-data");
      addDataCell(statsTable, StringUtil.formatMoney(gameRecord.draw), "game-stats-table-data");

      statsTable.row();
    }


    Table rightUpperContainer = new VisTable();
    rightUpperContainer.background("textfield");
    rightUpperContainer.pad(12.0f);

    VisLabel label = new VisLabel(getString("GAME_STATS"), "b-x-large");
    label.setColor(Color.valueOf("e2bc59ff"));
    rightUpperContainer.add(label).row();

    // The scroll pane keeps a long record list inside the fixed 368-high panel.
    ScrollPane scrollPane = new ScrollPane(statsTable);

    rightUpperContainer.add(scrollPane).padTop(12.0f).grow();

    add(rightUpperContainer).size(512.0f, 368.0f).row();

    VisTable rightLower = new VisTable();
    rightLower.defaults().uniformX().space(16.0f);

    rightLower.add(App.createTextButton(App.getString("CHANGE_PASSWORD"),
        "btn_blue", new ChangePasswordCallback()))
        .height(61.0f).growX();

    rightLower.add(App.createTextButton(App.getString("LOGOUT"),
        "btn_red", new Callback() {
          @Override
          public void call() throws Exception {
            App.showDialog(new AppDialog(App.getString("EXIT_HEADER"), true) {
              @Override
              protected void createUI(Table container) {
                container.add(new VisLabel(App.getString("EXIT_CONFIRMATION")));

                addButton("CONFIRM", 1, new Callback() {
                  @Override
                  public void call() throws Exception {
                    // Saved credentials are removed and remember-me is turned off, and flush
                    // writes this to storage before the connection is dropped.
                    Preferences p = Gdx.app.getPreferences("login");
                    p.remove("nickName");
                    p.remove("password");
                    p.putBoolean("rememberMe", false);
                    p.flush();

                    AbstractWebSocketClient ws = App.instance.ws;
                    // The socket may be null, so it is paused and closed only when one exists.
                    if (ws != null) {
                      ws.pause();
                      ws.close();
                    }

                    Gate gate = new Gate(null);
                    gate.open("fade", null, false);
                  }
                });

                addButton("CANCEL", 0, null);
              }
            });
          }
        })).height(61.0f).growX();

    // Spans both columns of the row above and takes the remaining height.
    add(rightLower).colspan(2).growY();
  }

  /**
   * Values longer than 90 characters are cut to their first 88 plus "..", e.g. a 100-character
   * name becomes 90 characters; nvlEx then supplies NOT_AVAILABLE as the fallback. The returned
   * cell holds the label so callers can reach it.
   */
  private Cell addAttr(Table t, String icon, String value) {
    if (value != null && value.length() > 90) {
      value = value.substring(0, 88) + "..";
    }

    value = StringUtil.nvlEx(value, App.getString("NOT_AVAILABLE"));
    Cell cell = UI.addIconLabel(t, icon, -1, value, -1).growX();
    // The cast requires UI.addIconLabel to return the label's cell; any other actor type throws
    // ClassCastException.
    VisLabel l = (VisLabel)cell.getActor();
    l.setWrap(true);

    t.row();
    return cell;
  }

  /**
   * Each cell grows and fills horizontally so the centred text sits in the middle of its column.
   */
  protected Cell addDataCell(Table t, String text, String styleName) {
    VisLabel l = new VisLabel(text, styleName);
    l.setAlignment(Align.center);
    return t.add(l).growX().fill();
  }

  /**
   * Resolves keys under the "CPLAYER_PROFILE." prefix, e.g. "W" becomes "CPLAYER_PROFILE.W".
   */
  private static String getString(String key) {
    return App.getString("CPLAYER_PROFILE." + key);
  }
}
