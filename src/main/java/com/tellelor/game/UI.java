/*
 * Static helpers that the screens use to build scene2d and VisUI widgets, show dialogs, switch
 * between places and block input while work is pending. The class keeps shared static state.
 * currentPlace and currentVisiblePlace are set by the place-switch methods and read by the avatar
 * buttons and the out-of-sync alert. A counter, a blocker actor and a timeout task are managed
 * together by the show, hide and hide-all progress methods. changePlace combines most of this: it
 * closes windows, raises the blocker, animates the old and new place UIs through applyTransition,
 * and drops the blocker when the new UI's move ends. Most widget builders attach behavior through
 * addClickCallback, which sends callback exceptions to App.handleException instead of letting them
 * escape the input handling.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.tellelor.dic.DicNode;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.Player;
import com.tellelor.game.ui.PlayerData;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.game.ui.Shader;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stateless apart from the static place and progress fields, so every method acts on the single
 * shared stage reached through App.
 */
public class UI {
    public static final int DIALOG_CONTENT_WIDTH = 880;
    public static final int DIALOG_CONTENT_HEIGHT = 520;
    public static final int CONTROL_WIDTH = 120;
    public static final int CONTROL_HEIGHT = 61;
    public static final int POPUP_PADDING = 12;
    public static String cdn;
    public static String imageUrl;
    /**
     * Place that game logic treats as active; changePlace and silentChangePlace set it, avatar
     * buttons read its zone and the out-of-sync alert reloads it.
     */
    public static Place currentPlace;
    /**
     * Place whose UI is on screen, set only by changePlace and used there as the place to animate
     * out; silentChangePlace leaves it alone, so the next changePlace still removes the UI that
     * was last shown.
     */
    public static Place currentVisiblePlace;

    /**
     * Styles a VisDialog in place: optional outside-touch and Escape closing, fixed paddings, a
     * centered title with a divider line when a title exists, and an optional close button.
     */
    public static void applyDialog(VisDialog dialog, boolean closeTouchOutside, boolean closeOnEsc, boolean addCloseBtn) {
        if (closeTouchOutside) {
            dialog.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // check if out dialog
                    if (x < 0 || x > dialog.getWidth() || y < 0 || y > dialog.getHeight()) {
                        dialog.hide();
                        return true;
                    }

                    return false;
                }
            });
        }

        if (closeOnEsc) {
            dialog.closeOnEscape();
        }

        // Lets the dialog be placed or sized partly beyond the stage edges without being pushed
        // back inside.
        dialog.setKeepWithinStage(false);

        dialog.getCell(dialog.getContentTable()).padLeft(50).padRight(50).padTop(50);
        dialog.getCell(dialog.getButtonsTable()).padLeft(50).padRight(50);
        dialog.padTop(74).padBottom(10).padLeft(0).padRight(0);

        Table titleTable = dialog.getTitleTable();
        Label lbl = dialog.getTitleLabel();

        // Only dialogs with a non-empty title get the centered label and the divider; untitled
        // dialogs keep the title table as the skin made it.
        if (lbl.getText().length > 0) {
            lbl.setAlignment(Align.center);

            titleTable.getCell(lbl)
                    .height(CONTROL_HEIGHT)
                    .fill(false)
                    .minWidth(Value.percentWidth(0.6f, dialog))
                    .maxWidth(Value.percentWidth(0.9f, dialog));

            // Overriding validate recomputes size and position on each layout pass, so the line
            // follows dialog resizes; for a 960-wide dialog it is 880 wide, starts at x 40, and
            // its top sits at height minus 140 plus the image height.
            Image horizontalLine = new Image(App.getDrawable("horz_line")) {
                @Override
                public void validate() {
                    setWidth(dialog.getWidth() - 80);
                    setPosition(40, dialog.getHeight() - 80 - 60 + getImageHeight(), Align.topLeft);

                    super.validate();
                }
            };

            titleTable.addActor(horizontalLine);
        }

        if (addCloseBtn) {
            dialog.addCloseButton();
        }

        dialog.getTitleTable().padTop(80).top();

        dialog.getContentTable().padTop(80).top();
        // pad(24) sets all four sides, so the content table's effective top padding is 24,
        // replacing the 80 set on the line before.
        dialog.getContentTable().pad(24).defaults().space(12);
        dialog.getButtonsTable().pad(24).padBottom(60).defaults().space(12);
    }

    /**
     * Switches from sprite batching to shape drawing; the batch must be drawing when this is
     * called, and each call needs a matching endShape.
     */
    public static ShapeRenderer beginShape(Batch batch, ShapeRenderer.ShapeType shapeType) {
        // The batch is ended first so its pending sprites are flushed before the shared
        // ShapeRenderer starts drawing.
        batch.end();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        ShapeRenderer sr = App.instance.sr;
        // Copying the batch's projection and transform makes shapes land in the same coordinates
        // as the actor drawing them.
        sr.setProjectionMatrix(batch.getProjectionMatrix());
        sr.setTransformMatrix(batch.getTransformMatrix());
        sr.begin(shapeType);
        return sr;
    }

    /**
     * Counterpart to beginShape: ends shape drawing, turns blending off and restarts the batch so
     * the caller can keep drawing sprites.
     */
    public static ShapeRenderer endShape(Batch batch) {
        ShapeRenderer sr = App.instance.sr;
        sr.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        batch.begin();
        return sr;
    }

    /**
     * Builds a vertical card from a named button style: avatar, then gender icon with name, then
     * chip balance, each in its own row.
     */
    public static Button createPlayerButton(PlayerData pd, String name) {
        Button btn = new Button(VisUI.getSkin(), name);

        btn.pad(8, 12, 8, 12).defaults().space(8);

        VisImage avatar = App.instance.tc.createAvatarImage(pd.getAvatar(),
                App.getDrawable("player96border"), 5);
        btn.add(avatar).size(80).padBottom(4).padTop(8);

        btn.row();

        Drawable genderDrawable = App.getDrawable((pd.isMale()) ? "ic_male": "ic_female");
        VisImage icGender = new VisImage(genderDrawable);

        String fullName = pd.getFullName();

        // Names longer than 11 characters are cut to 9 plus an ellipsis; "ABCDEFGHIJKL" (12)
        // becomes "ABCDEFGHI...".
        if (fullName.length() > 11) {
            fullName = fullName.substring(0, 9) + "...";
        }

        VisLabel label = new VisLabel(fullName);

        // The value is RGBA8888, so online players get an opaque yellow label and offline players
        // white; the chip balance below uses the same rule.
        label.getColor().set(pd.isOnline() ? 0xFFFF33FF : 0xFFFFFFFF);

        HorizontalGroup hGroup = new HorizontalGroup().space(8);

        hGroup.addActor(icGender);
        hGroup.addActor(label);

        btn.add(hGroup);

        btn.row();

        Table coinTray = new Table();

        coinTray.defaults().space(8);
        addIconLabel(coinTray, "ic_coin", StringUtil.formatMoney(pd.getChipBalance()), pd.isOnline() ? 0xFFFF33FF : 0xFFFFFFFF);
        btn.add(coinTray);

        return btn;
    }

    /**
     * Plain avatar button that opens the profile with no zone.
     */
    public static Button createAvatarButton(long playerId, String name) {
        final Button btn = new Button(VisUI.getSkin());
        Callback cb = new ShowProfileCallback(playerId, null);
        addClickCallback(btn, cb);

        VisImage avatar = App.instance.tc.createAvatarImage(name,
                App.getDrawable("player96border"), 3);

        // Marking the current player's avatar lets findActors collect every copy of it by the name
        // "cplayerAvatar".
        if (playerId == App.getCPlayer().getId()) {
            avatar.setName("cplayerAvatar");
        }

        btn.add(avatar);

        return btn;
    }

    /**
     * Picks the zone from currentPlace when one is set and has a zone; otherwise the profile
     * callback gets a null zone.
     */
    public static Button createAvatarButton(long playerId, String avatar, String avatarBorderImage, int shape) {
        String zoneId = null;
        Zone zone = (currentPlace == null) ? null : currentPlace.findZone();

        if (zone != null) {
            zoneId = zone.getId();
        }

        return createAvatarButton(playerId, avatar, avatarBorderImage, shape, new ShowProfileCallback(playerId, zoneId));
    }

    /**
     * Avatar button with a chosen border and shape and a caller-supplied click callback.
     */
    public static Button createAvatarButton(long playerId, String avatar, String avatarBorderImage, int shape, Callback cb) {
        Button btn = new Button(VisUI.getSkin()) {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                // Disabled wins over pressed, and pressed over hover; with none of these states
                // the batch keeps its current shader.
                if (isDisabled()) {
                    batch.setShader(Shader.grayscale);
                } else if (isPressed()) {
                    batch.setShader(Shader.darken);
                } else if (isOver()) {
                    batch.setShader(Shader.lighten);
                }

                super.draw(batch, parentAlpha);

                // Resetting to null returns the batch to its default shader so later actors are
                // not drawn with the effect.
                batch.setShader(null);
            }
        };

        App.addClickCallback(btn, cb);

        VisImage avatarImage = App.instance.tc.createAvatarImage(avatar,
                App.getDrawable(avatarBorderImage), shape);

        if (playerId == App.getCPlayer().getId()) {
            avatarImage.setName("cplayerAvatar");
        }

        btn.add(avatarImage);
        // Fixed 97 by 97 size, regardless of the avatar image's own size.
        btn.setSize(97, 97);

        return btn;
    }

    /**
     * Creates the padded button and lets applyPlayerRowButton fill it.
     */
    public static Button createPlayerRowButton(PlayerData pd, Callback cb) {
        Button btn = new Button(VisUI.getSkin());
        btn.pad(16).defaults().space(16);

        return applyPlayerRowButton(btn, pd, cb);
    }

    /**
     * Fills an existing button with a row: avatar, a nested table with name and optional stars,
     * then an optional level badge, so callers can pass a button they have already styled.
     */
    public static Button applyPlayerRowButton(Button btn, PlayerData pd, Callback cb) {
        boolean online = pd.isOnline();
        VisTable hr = new VisTable();
        hr.defaults().space(8);

        String fullname = pd.getFullName();

        // Names over 16 characters become 14 plus an ellipsis, so the text is at most 17
        // characters long.
        if (fullname.length() > 16) {
            fullname = fullname.substring(0, 14) + "...";
        }

        // The name spans three columns so it sits above the star icon and value cells of the next
        // row.
        addIconLabel(hr, "", fullname, online ? 0xF5CE29FF : 0xFFFFFFFF).fillX().left().colspan(3);

        hr.row();

        // Star balance and level are optional; when either is null its cells are left out of the
        // row.
        if (pd.getStarBalance() != null) {
            addIconLabel(hr, "ic_star", StringUtil.formatMoney(pd.getStarBalance()), 0xFFFFFFFF).width(80);
        }

        String avatar = Player.determineAvatar(pd.getAvatar(), pd.getAvatarId());

        VisImage avtImage = App.instance.tc.createAvatarImage(avatar, App.getDrawable("player96border"), 3);
        btn.add(avtImage).size(72);
        btn.add(hr).growX();

        if (pd.getLevel() != null) {
            Drawable levelDrawable = App.getLevelDrawable(pd.getLevel());

            btn.add(new VisImage(levelDrawable));
        }

        // With a null callback no listener is added at all.
        if (cb != null) {
            addClickCallback(btn, cb);
        }

        return btn;
    }

    /**
     * Adds a 32 by 32 badge centered 12 pixels in from the top-right corner; it uses the button's
     * current size, so the button must already be sized, and the id lets the badge be found by
     * name later.
     */
    public static VisLabel addButtonTip(Button btn, String id, String txt) {
        VisLabel tipLabel = new VisLabel(txt, "button_tip");
        tipLabel.setAlignment(Align.center);
        tipLabel.setName(id);

        tipLabel.setSize(32, 32);
        tipLabel.setPosition(btn.getWidth() - 12, btn.getHeight() - 12, Align.center);
        btn.addActor(tipLabel);

        return tipLabel;
    }

    public static VisTextButton createTextButton(String txt, String styleName, Callback cb) {
        VisTextButton btn = new VisTextButton(txt, styleName);
        UI.addClickCallback(btn, cb);

        return btn;
    }

    /**
     * The label cell gets 8 pixels of left padding to separate it from the icon.
     */
    public static VisImageTextButton createImageTextButton(String iconName, String txt, String styleName, Callback cb) {
        Drawable icon = App.getDrawable(iconName);
        VisImageTextButton btn = new VisImageTextButton(txt, styleName, icon);
        btn.getLabelCell().padLeft(8);
        UI.addClickCallback(btn, cb);

        return btn;
    }

    public static VisImageButton createCirclePurpleButton(String imageName, Callback cb) {
        return createImageButton(VisUI.getSkin(), imageName, 0xFFFFFFFF, "btn_circle_purple", cb);
    }

    /**
     * Looks up both the icon and the background drawable in the given skin by name.
     */
    public static VisImageButton createImageButton(Skin skin, String imageName, int imageTint, String btnStyle, Callback cb) {
        Drawable icon = skin.getDrawable(imageName);

        Drawable up = skin.getDrawable(btnStyle);

        return createImageButton(icon, imageTint, up, cb);
    }

    /**
     * A tint of opaque white means no tint. Only TextureRegion and NinePatch drawables are tinted,
     * each into a new drawable; other drawable types are used as given.
     */
    public static VisImageButton createImageButton(Drawable icon, int imageTint, Drawable up, Callback cb) {
        if (imageTint != 0xFFFFFFFF) {
            if (icon instanceof TextureRegionDrawable) {
                icon = ((TextureRegionDrawable) icon).tint(new Color(imageTint));
            } else if (icon instanceof NinePatchDrawable) {
                icon = ((NinePatchDrawable) icon).tint(new Color(imageTint));
            }
        }

        VisImageButton btn = new VisImageButton(icon);
        btn.getStyle().up = up;
        // The button takes the background's minimum size as its own.
        btn.setSize(up.getMinWidth(), up.getMinHeight());

        addClickCallback(btn, cb);

        return btn;
    }

    public static Button createCircleGlassButton(String imageName, Callback cb) {
        Drawable imageUp = App.getDrawable(imageName);

        return createCircleGlassButton(imageUp, cb);
    }

    /**
     * The glass circle style supplies the background; only the icon on the style is replaced.
     */
    public static Button createCircleGlassButton(Drawable imageUp, Callback cb) {
        VisImageButton btn = new VisImageButton("btn_circle_glass");
        btn.getStyle().imageUp = imageUp;

        addClickCallback(btn, cb);

        return btn;
    }

    public static VisImageButton createImageButton(String imageName, Callback cb) {
        return createImageButton(App.getDrawable(imageName), cb);
    }

    public static VisImageButton createImageButton(Drawable drawable, Callback cb) {
        VisImageButton btn = new VisImageButton(drawable);

        addClickCallback(btn, cb);

        return btn;
    }

    /**
     * Fills a select box and preselects the first item whose value equals the given one; with a
     * null value or no match the box keeps its default selection.
     */
    public static SelectBox<SelectBoxItem> createSelectBox(Array<SelectBoxItem> items, Object value) {
        SelectBox<SelectBoxItem> selectBox = new VisSelectBox<>();

        selectBox.setItems(items);

        if (value == null) {
            return selectBox;
        }

        for (int i = 0; i < items.size; i++) {
            if (value.equals(items.get(i).getValue())) {
                selectBox.setSelectedIndex(i);

                break;
            }
        }

        return selectBox;
    }

    public static Cell addIconLabel(Table table, String imageName, String label, int color) {
        return addIconLabel(table, imageName, label, "medium", color);
    }

    /**
     * Adds an optional icon cell and a colored label cell to the table, returning the label's cell
     * so callers can chain layout on it.
     */
    public static Cell addIconLabel(Table table, String imageName, String label, String labelStyle, int color) {
        // add fail potential image name must not error
        try {
            Drawable drawable = App.getDrawable(imageName);

            VisImage image = new VisImage(drawable);

            table.add(image).size(drawable.getMinWidth(), drawable.getMinHeight());
        } catch (Exception e) {
        }

        VisLabel textLabel = new VisLabel(label, labelStyle, new Color(color));

        return table.add(textLabel);
    }

    /**
     * Variant with a 24-pixel tinted icon named for VisImage and a small-style label, both colored
     * from RGBA8888 values.
     */
    public static Cell addIconLabel(Table hr, String image, int imageColor, String text, int textColor) {
        VisImage icon = new VisImage(image);

        icon.getColor().set(imageColor);

        VisLabel label = new VisLabel(text, "small");

        label.getColor().set(textColor);

        hr.add(icon).size(24).padRight(4);

        return hr.add(label);
    }

    /**
     * Each call adds its own listener, so attaching twice runs the callback twice per click; a
     * null callback makes clicks do nothing.
     */
    public static void addClickCallback(Actor actor, Callback cb) {
        actor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                try {
                    if (cb != null) {
                        cb.call();
                    }
                } catch (Exception e) {
                    App.handleException(e);
                }
            }
        });
    }

    public static <T extends Actor> Cell<T> addInputControl(Table table, String title, T uiObject) {
        return addInputControl(table, title, uiObject, CONTROL_WIDTH, CONTROL_HEIGHT);
    }

    /**
     * Adds a label cell and a control cell to the current row; the control gets the given size and
     * grows horizontally, and the caller is responsible for calling row().
     */
    public static <T extends Actor> Cell<T> addInputControl(Table table, String title, T uiObject, int ctrlWidth, int ctrlHeight) {
        return addInputControlStraight(table, title, uiObject).size(ctrlWidth, ctrlHeight).growX();
    }

    public static <T extends Actor> Cell<T> addInputControlStraight(Table table, String title, T uiObject) {
        // The title is a string key, translated through App.getString before display.
        VisLabel label = new VisLabel(App.getString(title), "input");

        table.add(label).align(Align.left);

        return table.add(uiObject);
    }

    public static void addDialogMessage(Table table, final String msg, String style) {
        VisLabel lbl = new VisLabel(msg);

        // Packing first lays out the text on one line, so the glyph width measured next is the
        // unwrapped width.
        lbl.pack();

        table.top();

        // Width is measured after pack and before wrapping is on: the text's own width plus 8,
        // capped at 800 in landscape or 600 in portrait. Example: 1000 px of text in landscape
        // gives 800, and the label wraps.
        int w = (int)lbl.getGlyphLayout().width + 8;

        int maxWidth = (App.landscapeMode) ? 800 : 600;

        w = Math.min(w, maxWidth);

        lbl.setWrap(true);
        table.pad(32);
        table.add(lbl).width(w);
    }

    /**
     * Shows a confirm dialog at once: the positive button returns result 1 and runs yesHandler,
     * the negative returns 0 with no handler, and the message is passed through stripUserContent.
     */
    public static AppDialog confirm(final String msg, final String positiveCaption, final String negativeCaption, final Callback yesHandler) {
        AppDialog dialog = new AppDialog(App.getString("CONFIRM"), true) {
            @Override
            protected void createUI(Table table) {
                addButton(positiveCaption, 1, yesHandler);
                addButton(negativeCaption, 0, null);
                UI.addDialogMessage(table, StringUtil.stripUserContent(msg), "default");
            }
        };

        App.showDialog(dialog);

        return dialog;
    }

    /**
     * Shows a single-field input dialog; OK passes the trimmed text to the callback, Cancel closes
     * without calling it.
     */
    public static AppDialog prompt(String title, final String value, final boolean password, final ArgCallback<String> cb) {
        AppDialog dialog = new AppDialog(title, true) {
            private VisTextField field = new VisTextField(value);

            @Override
            protected void setStage(final Stage stage) {
                super.setStage(stage);

                // Focus is requested only when the dialog is added to a stage, not when it is
                // removed, and is posted to the next frame so the field is on stage before it
                // takes focus.
                if (stage != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            field.focusField();
                        }
                    });
                }
            }

            @Override
            protected void createUI(Table table) {
                if (password) {
                    field.setPasswordCharacter('*');
                    field.setPasswordMode(true);
                }

                table.add(field).size(144, CONTROL_HEIGHT);

                addButton("OK", 1, new Callback() {
                    @Override
                    public void call() throws Exception {
                        cb.call(field.getText().trim());
                    }
                });

                addButton("CANCEL", 0, null);
            }
        };

        App.showDialog(dialog);

        return dialog;
    }

    /**
     * Shows a fixed-size alert whose buttons depend on the type; unknown types fall through to a
     * single OK button.
     */
    public static AppDialog alert(final String msg, final int type) {
        AppDialog dialog = new AppDialog(App.getString("ALERT"), true) {
            @Override
            protected void createUI(Table table) {
                String message = StringUtil.stripUserContent(msg);

                if (type == ALERT_OUT_OF_MONEY) {
                    addButton("RECHARGE", 1, new ShowMarketCallback("BUY_STAR"));
                    addButton("CANCEL", 0, null);
                } else if (type == ALERT_OUT_OF_SYNC) {
                    // Yes reloads whatever place is current at click time and does nothing when no
                    // place is set.
                    addButton("YES", 1, new Callback() {
                        @Override
                        public void call() {
                            if (UI.currentPlace != null) {
                                UI.currentPlace.reload();
                            }
                        }
                    });

                    addButton("NO", 0, null);

                    // The stripped message is inserted into the OUT_OF_SYNC_ALERT template where
                    // "$content$" appears.
                    message = StringUtil.replaceAll(App.getString("OUT_OF_SYNC_ALERT"), "$content$", message);
                } else {
                    addButton("OK", 1, null);
                }

                UI.addDialogMessage(table, message, "default");
            }
        };

        dialog.setSize(DIALOG_CONTENT_WIDTH, DIALOG_CONTENT_HEIGHT);

        App.showDialog(dialog);

        return dialog;
    }

    /**
     * Maps a direction to the reverse one; "fade" and any unknown name map to "fade".
     */
    public static String getOppositeTransition(String transition) {
        switch (transition) {
            case "bottom": return "top";
            case "top": return "bottom";
            case "left": return "right";
            case "right": return "left";
            default: return "fade";
        }
    }

    /**
     * Animates an actor in (sliding true) or out (sliding false) over the duration, then runs the
     * callback once. The callback's exceptions go to App.handleException.
     */
    public static void applyTransition(final Actor ui, final String transition, final boolean sliding, float duration, final Callback cb) {
        Action action = new Action() {
            @Override
            public boolean act(float delta) {
                try {
                    cb.call();
                } catch (Exception e) {
                    App.handleException(e);
                }

                // Returning true ends the action, so the callback runs once after the movement or
                // fade completes.
                return true;
            }
        };

        final SequenceAction seq = Actions.action(SequenceAction.class);

        if (transition.equals("fade")) {
            Color color = ui.getColor();

            // Entering starts fully transparent and fades to 1; leaving starts opaque and fades to
            // 0.
            color.a = (sliding) ? 0 : 1;

            ui.setColor(color.r, color.g, color.b, color.a);

            seq.addAction(Actions.alpha(1 - color.a, duration));
            seq.addAction(action);

            ui.addAction(seq);
        } else {
            Vector2 to = new Vector2(0, 0);
            Vector2 from = new Vector2(0, 0);

            // The direction names where content moves toward. For example, "left" with sliding
            // starts at x equal to clientWidth and moves to 0, and without sliding moves from 0 to
            // -clientWidth.
            switch (transition) {
                case "bottom":
                    if (sliding) {
                        from.y = -App.clientHeight;
                    } else {
                        to.y = App.clientHeight;
                    }

                    break;

                case "top":
                    if (sliding) {
                        from.y = App.clientHeight;
                    } else {
                        to.y = -App.clientHeight;
                    }

                    break;

                case "left":
                    if (sliding) {
                        from.x = App.clientWidth;
                    } else {
                        to.x = -App.clientWidth;
                    }

                    break;

                case "right":
                    if (sliding) {
                        from.x = -App.clientWidth;
                    } else {
                        to.x = App.clientWidth;
                    }

                    break;

                // An unknown name leaves both points at the origin, so the actor snaps to 0,0 and
                // the callback still runs after the full duration.
                default:
                    break;
            }

            // The actor is placed at the start point first, so an outgoing actor is reset to the
            // origin before it moves.
            ui.setPosition(from.x, from.y);

            seq.addAction(Actions.moveTo(to.x, to.y, duration, Interpolation.sineIn));
            seq.addAction(action);

            ui.addAction(seq);
        }
    }

    /**
     * Hides the topmost VisDialog or ExclusiveDialog among the stage root's children, scanning
     * from the last drawn. Returns whether anything was hidden.
     */
    public static boolean closeLastWindow() {
        App.instance.hideKeyboard();

        SnapshotArray<Actor> children = App.getStage().getRoot().getChildren();

        for (int i = children.size - 1; i >= 0; i--) {
            Actor child = children.get(i);

            if (child instanceof VisDialog) {
                ((VisDialog)child).hide();

                return true;
            } else if (child instanceof ExclusiveDialog) {
                ((ExclusiveDialog)child).hide();

                return true;
            }
        }

        return false;
    }

    /**
     * Closes every open dialog: NakedDialogs through their registry, Windows (which include
     * VisDialogs) by direct removal without a hide animation, and ExclusiveDialogs through hide.
     */
    public static void closeAllWindow() {
        App.instance.hideKeyboard();

        // must clone array to prevent array concurrent modification exception
        ArrayList<NakedDialog> nds = new ArrayList<>(NakedDialog.instanceByClass.values());

        for (NakedDialog nd : nds) {
            nd.hide();
        }

        // Matches are collected first and acted on afterwards, so the root's children are not
        // changed while they are iterated.
        LinkedList<Window> windows = new LinkedList<>();
        LinkedList<ExclusiveDialog> dialogs = new LinkedList<>();

        for (Actor actor : App.getStage().getRoot().getChildren()) {
            if (actor instanceof Window) {
                windows.add((Window) actor);
            } else if (actor instanceof ExclusiveDialog) {
                dialogs.add((ExclusiveDialog) actor);
            }
        }

        for (Window win : windows) {
            win.remove();
        }

        for (ExclusiveDialog dialog : dialogs) {
            dialog.hide();
        }
    }

    public static void silentChangePlace(Place place) {
        currentPlace = place;
    }

    /**
     * Replaces the visible place. Non-fade transitions move the old and new UIs at the same time.
     * A fade first fades the old UI out, destroys it, then fades the new one in; with a previous
     * UI present this takes 1 second in total.
     */
    public static void changePlace(final Place place, final String transition, final Callback cb) {
        closeAllWindow();

        final Place prevPlace = currentVisiblePlace;

        currentPlace = place;
        currentVisiblePlace = place;

        final boolean parallel = !("fade".equals(transition));

        // This has no timeout. The progress blocker is hidden only when the new place's move ends:
        // in its transition callback, or at once when it has no UI.
        showProgressBar(0);

        final Callback currAnimation = new Callback() {
            @Override
            public void call() throws Exception {
                Group ui = place.getUI();

                // A place without UI has nothing to bring in, but the move still ends here.
                if (ui == null) {
                    UI.hideProgressBar();

                    if (cb != null) {
                        cb.call();
                    }

                    return;
                }

                // Index 0 puts the new UI beneath all other root children, so outgoing UI, dialogs
                // and the blocker stay drawn above it.
                App.getStage().getRoot().addActorAt(0, ui);

                UI.applyTransition(ui, transition, true, 0.5f, new Callback() {
                    @Override
                    public void call() throws Exception {
                        UI.hideProgressBar();

                        if (cb != null) {
                            cb.call();
                        }
                    }
                });
            }
        };

        // Starts the new place now for parallel moves, and also for a fade when no previous place
        // exists.
        if (parallel || prevPlace == null) { // have no old place, run transition instantly
            try {
                currAnimation.call();
            } catch (Exception ex) {
                App.handleException(ex);
            }
        }

        if (prevPlace != null) {
            // The old place's handlers are dropped at once, before its UI finishes animating out.
            prevPlace.destroyHandlers();

            // An old place without UI has nothing to fade, so a fade starts the new place
            // immediately.
            if (prevPlace.getUI() == null) {
                if (!parallel) {
                    try {
                        currAnimation.call();
                    } catch (Exception ex) {
                        App.handleException(ex);
                    }
                }
            } else {
                applyTransition(prevPlace.getUI(), transition, false, 0.5f, new Callback() {
                    @Override
                    public void call() throws Exception {
                        // The old UI is destroyed only after it has fully moved out; for a fade,
                        // the new place starts after that.
                        prevPlace.destroyUI();

                        if (!parallel) {
                            currAnimation.call();
                        }
                    }
                });
            }
        }
    }

    public static final int ALERT_GENERAL = 0;
    public static final int ALERT_OUT_OF_SYNC = 51;
    public static final int ALERT_OUT_OF_MONEY = 17;
    public static final int ALERT_UNKNOWN = -1;
    public static final int ALERT_REGISTRATION = 18;

    /**
     * Number of showProgressBar calls not yet matched by hideProgressBar; the blocker stays while
     * it is above zero.
     */
    private static int progressCount;
    private static Actor progressBlocker;
    /**
     * At most one timeout task exists, and each new show call replaces it.
     */
    private static Timer.Task progressTask;

    /**
     * Each call increments the counter and cancels any earlier timeout, so only the latest call's
     * timeout counts. Showing with 5 seconds and then with 0 leaves no timer. The blocker is
     * created only when none exists.
     */
    public static synchronized void showProgressBar(float timeout) {
        if (progressTask != null) {
            progressTask.cancel();

            progressTask = null;
        }

        progressCount++;

        if (progressBlocker == null) {
            progressBlocker = createProgressBlocker();

            App.getStage().getRoot().addActor(progressBlocker);
        }

        if (timeout > 0) {
            progressTask = App.schedule(new Runnable() {
                @Override
                public void run() {
                    UI.onProgressTimeout();
                }
            }, timeout);
        }
    }

    /**
     * Two show calls need two hide calls. The blocker and any timer are removed only once the
     * count drops to zero or below.
     */
    public static synchronized void hideProgressBar() {
        progressCount--;

        if (progressCount <= 0) {
            if (progressTask != null) {
                progressTask.cancel();

                progressTask = null;
            }

            if (progressBlocker != null) {
                progressBlocker.remove();

                progressBlocker = null;
            }
        }
    }

    /**
     * Clears everything regardless of how many show calls are outstanding.
     */
    public static synchronized void hideAllProgressBar() {
        progressCount = 0;

        if (progressTask != null) {
            progressTask.cancel();

            progressTask = null;
        }

        if (progressBlocker != null) {
            progressBlocker.remove();

            progressBlocker = null;
        }
    }

    /**
     * Full-screen blocker with a loading image centered in it that rotates one full turn every 2
     * seconds, forever.
     */
    public static Actor createProgressBlocker() {
        WidgetGroup pane = createBlocker();

        Image loading = new Image(App.instance.tc.getInternal("loading.png"));

        loading.setOrigin(Align.center);

        // Rotating from 0 to -360 turns the image clockwise; the reset to 0 at the start of each
        // round keeps the angle from growing without bound.
        Action rotate = Actions.repeat(RepeatAction.FOREVER, Actions.sequence(Actions.rotateTo(0f), Actions.rotateTo(-360f, 2f)));

        loading.addAction(rotate);

        pane.addActor(loading);

        return pane;
    }

    /**
     * A client-sized group centered on the client area; being touchable, it takes touches that
     * would otherwise reach actors beneath it.
     */
    public static WidgetGroup createBlocker() {
        HorizontalGroup root = new HorizontalGroup();

        root.setSize(App.clientWidth, App.clientHeight);
        root.setPosition(App.clientHW, App.clientHH, Align.center);
        root.align(Align.center);
        root.setTouchable(Touchable.enabled);

        return root;
    }

    /**
     * Runs when a progress timeout fires and closes the app's websocket connection.
     */
    public static void onProgressTimeout() {
        Gdx.app.log("APP", "Progress timedout => Close ws connection");
        App.instance.ws.close();
    }

    /**
     * Builds a NinePatch from a texture whose outer 1-pixel border carries markers. Fully
     * transparent runs at each end of the top row and left column give the fixed edge sizes, and
     * the same runs along the bottom row and right column give the content padding.
     */
    public static NinePatch loadImageAsNinePatch(Texture bg) {
        // The region skips the 1-pixel marker border on every side.
        TextureRegion region = new TextureRegion(bg, 1, 1, bg.getWidth() - 2, bg.getHeight() - 2);

        bg.getTextureData().prepare();

        Pixmap pixmap = bg.getTextureData().consumePixmap();

        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        for (int x = 1; x < bg.getWidth() - 1; x++) {
            // Pixels are RGBA8888, so the low byte is alpha; counting stops at the first
            // non-transparent marker. On a 20-wide image with columns 1–5 and 15–18 transparent,
            // left is 5 and right is 4.
            if ((pixmap.getPixel(x, 0) & 0xFF) == 0) {
                left++;
            } else {
                break;
            }
        }

        for (int x = bg.getWidth() - 2; x >= 1; x--) {
            if ((pixmap.getPixel(x, 0) & 0xFF) == 0) {
                right++;
            } else {
                break;
            }
        }

        for (int y = 1; y < bg.getHeight() - 1; y++) {
            if ((pixmap.getPixel(0, y) & 0xFF) == 0) {
                top++;
            } else {
                break;
            }
        }

        for (int y = bg.getHeight() - 2; y >= 1; y--) {
            if ((pixmap.getPixel(0, y) & 0xFF) == 0) {
                bottom++;
            } else {
                break;
            }
        }

        int padLeft = 0;
        int padRight = 0;
        int padTop = 0;
        int padBottom = 0;

        for (int x = 1; x < bg.getWidth() - 1; x++) {
            if ((pixmap.getPixel(x, bg.getHeight() - 1) & 0xFF) == 0) {
                padLeft++;
            } else {
                break;
            }
        }

        for (int x = bg.getWidth() - 2; x >= 1; x--) {
            if ((pixmap.getPixel(x, bg.getHeight() - 1) & 0xFF) == 0) {
                padRight++;
            } else {
                break;
            }
        }

        for (int y = 1; y < bg.getHeight() - 1; y++) {
            if ((pixmap.getPixel(bg.getWidth() - 1, y) & 0xFF) == 0) {
                padTop++;
            } else {
                break;
            }
        }

        for (int y = bg.getHeight() - 2; y >= 1; y--) {
            if ((pixmap.getPixel(bg.getWidth() - 1, y) & 0xFF) == 0) {
                padBottom++;
            } else {
                break;
            }
        }

        // The pixmap is only needed for reading the markers and is disposed before the patch is
        // built.
        pixmap.dispose();

        NinePatch patch = new NinePatch(region, left, right, top, bottom);
        patch.setPadding(padLeft, padRight, padTop, padBottom);

        return patch;
    }

    /**
     * Depth-first search that appends every descendant with the given name; a matching group is
     * added but its own children are not searched.
     */
    public static void findActors(Group group, String name, List<Actor> actorList) {
        for (Actor child : group.getChildren()) {
            if (name.equals(child.getName())) {
                actorList.add(child);
            } else if (child instanceof Group) {
                findActors((Group)child, name, actorList);
            }
        }
    }

    /**
     * Copies the on-screen area of the actor from the current framebuffer into a new texture, so
     * it must be called after the actor has been drawn. The texture is owned by the returned
     * region's user.
     */
    public static TextureRegion captureActorTexture(Actor actor) {
        Vector2 from = actor.localToScreenCoordinates(new Vector2(0, 0));
        Vector2 to = actor.localToScreenCoordinates(new Vector2(actor.getWidth(), actor.getHeight()));

        float screenOffset = App.instance.stage.getViewport().getScreenY();

        // Min and abs make the rectangle independent of which corner is higher after conversion to
        // screen coordinates; the y adds twice the viewport's screen offset.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(Math.round(Math.min(from.x, to.x)),
                Math.round(Math.min(from.y, to.y) + 2 * screenOffset), Math.round(Math.abs(to.x - from.x)), Math.round(Math.abs(to.y - from.y)));
        Texture texture = new Texture(pixmap);

        pixmap.dispose();

        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        TextureRegion region = new TextureRegion(texture);
        // Framebuffer rows are read bottom-up, so the region is flipped vertically to show the
        // right way up.
        region.flip(false, true);

        return region;
    }

    /**
     * Same rectangle as captureActorTexture, but truncated instead of rounded; true only when it
     * lies entirely inside the viewport's screen rectangle.
     */
    public static boolean isFullyVisible(Actor actor) {
        Vector2 from = actor.localToScreenCoordinates(new Vector2(0, 0));
        Vector2 to = actor.localToScreenCoordinates(new Vector2(actor.getWidth(), actor.getHeight()));

        float screenOffset = App.instance.stage.getViewport().getScreenY();

        int x = (int) (Math.min(from.x, to.x));
        int y = (int) (Math.min(from.y, to.y) + 2 * screenOffset);
        int w = (int) (Math.abs(to.x - from.x));
        int h = (int) (Math.abs(to.y - from.y));

        Viewport viewport = App.instance.stage.getViewport();

        return x >= viewport.getScreenX() &&
            y >= viewport.getScreenY() &&
        x + w <= viewport.getScreenX() + viewport.getScreenWidth() &&
        y + h <= viewport.getScreenY() + viewport.getScreenHeight();
    }

    public static void savePref(String name, String key, String value) {
        Preferences prefs = Gdx.app.getPreferences(name);

        prefs.putString(key, value);
        // Flushing on every call writes the value to storage immediately.
        prefs.flush();
    }

    /**
     * Returns null for a missing key, which keeps it distinct from a stored empty string.
     */
    public static String getPref(String name, String key) {
        Preferences prefs = Gdx.app.getPreferences(name);

        if (prefs.contains(key)) {
            return prefs.getString(key);
        }

        return null;
    }

    /**
     * Replaces the box's items with the node's non-empty value, paired with an empty string,
     * followed by one entry per child; no selection is set here.
     */
    public static void applySelectBox(VisSelectBox<SelectBoxItem> selectBox, DicNode item) {
        Array<SelectBoxItem> items = new Array<>();
        String defaultValue = item.getValue();

        if (defaultValue != null && !defaultValue.isEmpty()) {
            items.add(new SelectBoxItem(defaultValue, ""));
        }

        for (DicNode child : item.getChildList()) {
            items.add(new SelectBoxItem(child.getValue(), child.getNodeName()));
        }

        selectBox.setItems(items);
    }
}
