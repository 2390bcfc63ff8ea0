/*
 * Builds the game's UI skin. It first loads skin/ui.json against the given atlas, then adjusts
 * every loaded bitmap font. After that it registers VisUI sizes and many widget styles in code,
 * most text button styles going through a chain of addVisTextButtonStyle overloads that ends in
 * one method doing the work. Skin keys entries by name and type, so a later add with the same name
 * and type replaces the earlier one, and constructor order decides which style wins.
 * createLabelStyle copies a named label style out of whatever skin VisUI currently holds.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.kotcrab.vis.ui.Sizes;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.util.form.SimpleFormValidator;
import com.kotcrab.vis.ui.widget.BusyBar;
import com.kotcrab.vis.ui.widget.ListViewStyle;
import com.kotcrab.vis.ui.widget.MenuItem;
import com.kotcrab.vis.ui.widget.MultiSplitPane;
import com.kotcrab.vis.ui.widget.PopupMenu;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.Tooltip;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisSplitPane;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.file.FileChooserStyle;

public class VHSkin extends Skin {
    public VHSkin(TextureAtlas atlas) {
        super(atlas);


        // Loading must follow super(atlas) so drawable names in ui.json resolve to atlas regions.
        // Every later getDrawable, getFont, getColor and get call depends on entries this file
        // provides, and Skin throws when a name is missing.
        load(Gdx.files.internal("skin/ui.json"));

        // fix line height
        for (BitmapFont font : this.getAll(BitmapFont.class).values()) {
            // name() is the font file's name with extension, so the prefix tests match families
            // such as "roboto…" whatever the size suffix.
            String fontFileName = font.getData().fontFile.name();
            if (fontFileName.startsWith("roboto")) {
                // The compound assignment multiplies by a double and narrows back to float, e.g.
                // an ascent of 20 becomes 18; the utm_avo branch would turn 20 into 22.
                font.getData().ascent *= 0.9;
            } else if (fontFileName.startsWith("utm_avo")) {
                font.getData().ascent *= 1.1;
            }
            // With '?' as the missing glyph, characters absent from the font are drawn as '?'
            // rather than dropped.
            font.getData().missingGlyph = font.getData().getGlyph('?');
        }
        // Registered as "default" so VisUI widgets that read Sizes from the skin pick up these
        // spacings and file-chooser icon sizes.
        Sizes sizes = new Sizes();
        sizes.scaleFactor = 1f; // default scale
        sizes.spacingBottom = 8f;
        sizes.spacingRight = 6f;
        sizes.buttonBarSpacing = 10f;
        sizes.borderSize = 1f;
        sizes.spinnerButtonHeight = 12f;
        sizes.spinnerFieldSize = 50f;

        sizes.fileChooserViewModeBigIconsSize = 200f;
        sizes.fileChooserViewModeMediumIconsSize = 128f;
        sizes.fileChooserViewModeSmallIconsSize = 64f;
        sizes.fileChooserViewModeListWidthSize = 150f;

        add("default", sizes, Sizes.class);

        VisTextField.VisTextFieldStyle style = new VisTextField.VisTextFieldStyle();
        style.font = this.getFont("medium");
        // Color(int) reads RGBA8888, so 0xffffffff is opaque white.
        style.fontColor = new Color(0xffffffff);
        style.messageFontColor = new Color(0xffffffff);

        style.background = this.getDrawable("textfield");
        style.cursor = this.getDrawable("white");
        add("default", style, VisTextField.VisTextFieldStyle.class);
        // This is a VisImageTextButtonStyle, a different type from the text button style also
        // named "btn_google" below, so the two coexist.
        addVisImageTextButtonStyle("btn_google", "btn_google", "medium");
        addVisTextButtonStyle("btn_yellow", "btn_yellow", "b-medium", Color.BLACK);
        addVisTextButtonStyle("btn_purple", "btn_purple", "b-medium");
        // This "btn_blue" is later replaced by the registration with an explicit white font color,
        // which gives the same result because white is also the default here.
        addVisTextButtonStyle("btn_blue", "btn_blue", "b-medium");
        addVisTextButtonStyle("btn_cyan", "btn_cyan", "medium");
        addVisTextButtonStyle("btn_red", "btn_red", "medium");
        addVisTextButtonStyle("btn_blue_sky", "btn_blue_sky", "medium");

        addVisTextButtonStyle("btn_positive", "btn_positive", "b-small");
        addVisTextButtonStyle("btn_negative", "btn_negative", "b-small");
        addVisTextButtonStyle("btn_facebook", "btn_blue_fb", "medium");
        addVisTextButtonStyle("btn_google", "btn_google", "medium");
        addVisTextButtonStyle("btn_circle_glass", "btn_circle_glass", "medium");
        addVisTextButtonStyle("blank", "btn_circle_glass", "medium");

        addVisTextButtonStyle("transparent_button", "transparent_button", "b-small");
        // The five-argument overload drops its down argument and passes only up and checked, so
        // this tab button has a checked look but no down look.
        addVisTextButtonStyle("btn_tab", "btn_tab", null, "btn_tab_ck", "medium");
        addVisTextButtonStyle("btn_create_table", "table_icon", "medium");

        addVisTextButtonStyle("btn_create_table", "table_icon", "medium");
        addVisTextButtonStyle("ingame", "btn_ingame", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_drop_available_band", "btn_drop_available_band", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_drop_band", "btn_drop_band", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_ready", "btn_ready", "b-large", new Color(0xfad80fff));
        // All four state drawables share one name, so pressing, hovering or checking doesn't
        // change the background; 0xfad80fff is an opaque yellow font.
        addVisTextButtonStyle("btn_hl_bet", "btn_hl_bet", "btn_hl_bet", "btn_hl_bet", "btn_hl_bet", "b-large", new Color(0xfad80fff));
        addVisTextButtonStyle("btn_blue", "btn_blue", "b-medium", new Color(0xffffffff));
        // This "default" text button style does not last: the btn_cyan registration further down
        // reuses the name and type and replaces it.
        addVisTextButtonStyle("default", "btn_blue", "b-medium", new Color(0xffffffff));


        addVisTextButtonStyle("btn_blue_large", "btn_blue_large", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_red", "btn_red", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_green", "btn_green", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_purple", "btn_purple", "b-medium", new Color(0xffffffff));
        addVisTextButtonStyle("btn_purple_sm", "btn_purple", "b-small", new Color(0xffffffff));
        addVisTextButtonStyle("btn_event", "btn_event_up", null, "btn_event_checked", "b-medium");
        addVisTextButtonStyle("btn_yellow_big", "btn_yellow_big", "b-large", new Color(0xfbfbfcff));
        addVisTextButtonStyle("btn_bronze", "btn_bronze", "b-medium", new Color(0xffffffff));
        // The empty strings skip the down and over drawables; checked swaps to "btn_gray" and the
        // checked font color becomes an opaque dark red.
        addVisTextButtonStyle("btn_bronze_than_chien_tranh", "btn_bronze", "", "btn_gray", "", "utm-than-chien-tranh-24", new Color(0xffffffff), new Color(0x520608ff));

        addVisTextButtonStyle("al_select_betline_style", "al_btn_up", "b-small", new Color(0xffffffff));
        addVisTextButtonStyle("lwf_select_betline_style", "lwf_btn_up", "b-large", new Color(0xffffffff));
        addVisTextButtonStyle("al_btn_style", "al_btn_up", "", "al_btn_checked", "", "b-small", new Color(0xffffffff));

        addVisTextButtonStyle("lobby_store", "bg_store", "b-large", new Color(0xfede53ff));
        addVisTextButtonStyle("btn_icon", "icon_bg", "medium");
        addVisTextButtonStyle("btn_quote", "quote_bg", "m-small");
        addVisTextButtonStyle("btn_balance_star", "btn_balance_star", "b-medium", new Color(0xffcc00ff));
        // 0xff in RGBA8888 has only the alpha byte set, so this font is opaque black.
        addVisTextButtonStyle("btn_white_gray", "btn_white_gray", "b-small", new Color(0xff));

        addVisTextButtonStyle("hs_select_betline", "hs_functional_btn", "b-tiny", new Color(0xf4dc04ff));
        addVisTextButtonStyle("ee_select_betline", "btn_bronze", "utm-than-chien-tranh-24", new Color(0xf8c501ff));
        addVisTextButtonStyle("al_select_betline", "al_btn_up", "utm-than-chien-tranh-24", new Color(0xf8c501ff));

        addVisTextButtonStyle("btn_al_spin", "btn_spin_aladdin", "b-medium", new Color(0xe6992fff));
        addVisTextButtonStyle("btn_lwf_spin", "btn_lwf_spin", "b-medium", new Color(0xe6992fff));
        addVisTextButtonStyle("btn_ts_spin", "btn_spin_thunder", "b-medium", new Color(0xe6992fff));


        // This replaces the earlier "default" style. The over drawable is set after registration,
        // which still takes effect because the skin keeps a reference to this same object.
        VisTextButton.VisTextButtonStyle textButtonStyle = addVisTextButtonStyle("default", "btn_cyan", "medium");
        textButtonStyle.over = getDrawable("btn_red");

        // "spin" has no drawables at all; only font and colors change by state. The down color's
        // alpha byte 0x99 is 153/255, about 0.6.
        textButtonStyle = new VisTextButton.VisTextButtonStyle();
        textButtonStyle.font = this.getFont("b-large");
        textButtonStyle.fontColor = new Color(0x753306ff);
        textButtonStyle.overFontColor = new Color(0xc93104ff);
        textButtonStyle.downFontColor = new Color(0xc9310499);
        add("spin", textButtonStyle, VisTextButton.VisTextButtonStyle.class);


        addVisImageButtonStyle("btn_cyan", "btn_cyan");
        addVisImageButtonStyle("btn_red", "btn_red");
        addVisImageButtonStyle("btn_positive", "btn_positive");
        addVisImageButtonStyle("btn_negative", "btn_negative");

        addVisImageButtonStyle("btn_circle_glass", "btn_circle_glass");

        addVisImageButtonStyle("back-window", "dialog_back");

        addVisImageButtonStyle("btn_player96", "player_bg");

        // Only imageUp is set, so the close button draws the icon with no background.
        VisImageButton.VisImageButtonStyle closeButtonStyle = new VisImageButton.VisImageButtonStyle();
        closeButtonStyle.imageUp = this.getDrawable("close");
        add("close-window", closeButtonStyle, VisImageButton.VisImageButtonStyle.class);

        VisImageButton.VisImageButtonStyle imageButtonStyle = new VisImageButton.VisImageButtonStyle();
        add("default", imageButtonStyle, VisImageButton.VisImageButtonStyle.class);

        // Separator
        Separator.SeparatorStyle separatorStyle = new Separator.SeparatorStyle();
        separatorStyle.background = getDrawable("rect");
        // The default separator is 1 pixel thick, and the "menu" one below is 3.
        separatorStyle.thickness = 1;
        add("default", separatorStyle, Separator.SeparatorStyle.class);

        // Menu separator
        separatorStyle = new Separator.SeparatorStyle();
        separatorStyle.background = getDrawable("rect");
        separatorStyle.thickness = 3;
        add("menu", separatorStyle, Separator.SeparatorStyle.class);

        SimpleFormValidator.FormValidatorStyle formValidatorStyle = new SimpleFormValidator.FormValidatorStyle();
        // Named colors "red" and "black" must be defined in ui.json.
        formValidatorStyle.errorLabelColor = getColor("red");
        formValidatorStyle.validLabelColor = getColor("black");
        add("default", formValidatorStyle, SimpleFormValidator.FormValidatorStyle.class);

        VisSplitPane.VisSplitPaneStyle verticalSplitPaneStyle = new VisSplitPane.VisSplitPaneStyle();
        verticalSplitPaneStyle.handle = getDrawable("splitpane-vertical");
        verticalSplitPaneStyle.handleOver = getDrawable("splitpane-vertical-over");
        add("default-vertical", verticalSplitPaneStyle, VisSplitPane.VisSplitPaneStyle.class);

        VisSplitPane.VisSplitPaneStyle horizontalSplitPaneStyle = new VisSplitPane.VisSplitPaneStyle();
        horizontalSplitPaneStyle.handle = getDrawable("splitpane");
        horizontalSplitPaneStyle.handleOver = getDrawable("splitpane-over");
        add("default-horizontal", horizontalSplitPaneStyle, VisSplitPane.VisSplitPaneStyle.class);

        MultiSplitPane.MultiSplitPaneStyle multiVerticalSplitPaneStyle = new MultiSplitPane.MultiSplitPaneStyle();
        multiVerticalSplitPaneStyle.handle = getDrawable("splitpane-vertical");
        multiVerticalSplitPaneStyle.handleOver = getDrawable("splitpane-vertical-over");
        add("default-vertical", multiVerticalSplitPaneStyle, MultiSplitPane.MultiSplitPaneStyle.class);

        MultiSplitPane.MultiSplitPaneStyle multiHorizontalSplitPaneStyle = new MultiSplitPane.MultiSplitPaneStyle();
        multiHorizontalSplitPaneStyle.handle = getDrawable("splitpane");
        multiHorizontalSplitPaneStyle.handleOver = getDrawable("splitpane-over");
        add("default-horizontal", multiHorizontalSplitPaneStyle, MultiSplitPane.MultiSplitPaneStyle.class);

        BusyBar.BusyBarStyle busyBarStyle = new BusyBar.BusyBarStyle();
        busyBarStyle.height = 2;
        busyBarStyle.segment = getDrawable("vis-blue");
        // The busy bar animates 100-pixel segments on a 2-pixel-high strip, with segmentOverflow
        // 50 used by BusyBar when moving segments past its edges.
        busyBarStyle.segmentWidth = 100;
        busyBarStyle.segmentOverflow = 50;
        add("default", busyBarStyle, BusyBar.BusyBarStyle.class);

        ListViewStyle listViewStyle = new ListViewStyle();
        // The list view reuses the "list" scroll pane style object from ui.json, not a copy.
        listViewStyle.scrollPaneStyle = get("list", ScrollPane.ScrollPaneStyle.class);
        add("default", listViewStyle, ListViewStyle.class);

        ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();
        // The cast requires "white" to be a nine-patch. tint returns a new drawable, so the shared
        // "white" entry keeps its look while this background gets a color whose alpha byte 0x33 is
        // about 0.2.
        scrollPaneStyle.background = ((NinePatchDrawable) getDrawable("white")).tint(new Color(0x43a6ac33));
        // The 12-pixel top and bottom heights act as padding on the tinted copy only.
        scrollPaneStyle.background.setBottomHeight(12);
        scrollPaneStyle.background.setTopHeight(12);
        scrollPaneStyle.hScrollKnob = getDrawable("scrollbar");
        scrollPaneStyle.vScrollKnob = getDrawable("scrollbar");
        add("white20", scrollPaneStyle, ScrollPane.ScrollPaneStyle.class);

        MenuItem.MenuItemStyle menuItemStyle = new MenuItem.MenuItemStyle();
        menuItemStyle.subMenu = getDrawable("sub-menu");
        menuItemStyle.down = getDrawable("button-down");
        menuItemStyle.up = getDrawable("button");
        menuItemStyle.over = getDrawable("button-over");
        menuItemStyle.disabled = getDrawable("button");
        menuItemStyle.font = getFont("small");
        menuItemStyle.fontColor = getColor("white");
        // Disabled menu text is red at 0.32 alpha.
        menuItemStyle.disabledFontColor = new Color(1f, 0.32f, 0.32f, 0.32f);
        add("default", menuItemStyle, MenuItem.MenuItemStyle.class);

        Tooltip.TooltipStyle tooltipStyle = new Tooltip.TooltipStyle();
        tooltipStyle.background = getDrawable("tooltip-bg");
        add("default", tooltipStyle, Tooltip.TooltipStyle.class);

        // This edits the "popup" window style from ui.json in place, so every widget already using
        // "popup" sees the white-tinted background with a 48-pixel top height.
        Window.WindowStyle popupStyle = get("popup", Window.WindowStyle.class);
        popupStyle.background = ((NinePatchDrawable) popupStyle.background).tint(Color.WHITE);
        popupStyle.background.setTopHeight(48f);

        PopupMenu.PopupMenuStyle popupMenuStyle = new PopupMenu.PopupMenuStyle();
        // The popup menu shares that same drawable object, including its 48-pixel top height.
        popupMenuStyle.background = popupStyle.background;
        add("default", popupMenuStyle, PopupMenu.PopupMenuStyle.class);
        // The file chooser's style in ui.json comes before this menu style, which it also uses.
        get(FileChooserStyle.class).popupMenuStyle = popupMenuStyle;

        // Replaces the tooltip style registered above with a copy, which keeps its "tooltip-bg".
        add("default", new Tooltip.TooltipStyle(tooltipStyle), Tooltip.TooltipStyle.class);

        // All three check background states use "vis-check", so hover and press keep the same box
        // and only the tick shows the checked state.
        VisCheckBox.VisCheckBoxStyle visCheckBoxStyle = new VisCheckBox.VisCheckBoxStyle();
        visCheckBoxStyle.checkBackground = getDrawable("vis-check");
        visCheckBoxStyle.checkBackgroundOver = getDrawable("vis-check");
        visCheckBoxStyle.checkBackgroundDown = getDrawable("vis-check");
        visCheckBoxStyle.tick = getDrawable("vis-check-tick");
        visCheckBoxStyle.font = getFont("medium");
        add("default", visCheckBoxStyle, VisCheckBox.VisCheckBoxStyle.class);

        // This style sets only up and checked drawables and no check background or tick; the box
        // look comes from the up and checked images.
        VisCheckBox.VisCheckBoxStyle circle_box = new VisCheckBox.VisCheckBoxStyle();
        circle_box.up = getDrawable("circle_box");
        circle_box.checked = getDrawable("circle_box_checked");
        circle_box.font = getFont("medium");

        add("circle_box", circle_box, VisCheckBox.VisCheckBoxStyle.class);

    }

    /**
     * Only up and font are set, so other states fall back to whatever VisImageTextButton does with
     * null fields.
     */
    private VisImageTextButton.VisImageTextButtonStyle addVisImageTextButtonStyle(String name, String up, String font) {
        VisImageTextButton.VisImageTextButtonStyle style = new VisImageTextButton.VisImageTextButtonStyle();
        style.up = getDrawable(up);
        style.font = getFont(font);
        add(name, style, VisImageTextButton.VisImageTextButtonStyle.class);
        return style;
    }

    private VisTextButton.VisTextButtonStyle addVisTextButtonStyle(String name, String up, String font, Color fontColor) {
        // Leaves down, checked and over blank so the final overload skips them.
        return addVisTextButtonStyle(name, up, "", "", "", font, fontColor);
    }

    private VisTextButton.VisTextButtonStyle addVisTextButtonStyle(String name, String up, String font) {
        // Same as the overload above, but with white as the font color.
        return addVisTextButtonStyle(name, up, "", "", "", font, Color.WHITE);
    }

    // the down drawable is ignored here
    private VisTextButton.VisTextButtonStyle addVisTextButtonStyle(String name, String up, String down, String checked, String font) {
        return addVisTextButtonStyle(name, up, "", checked, "", font, Color.WHITE);
    }

    private VisTextButton.VisTextButtonStyle addVisTextButtonStyle(String name, String up, String down, String checked, String over, String font, Color fontColor) {
        // Passing null for checkedFontColor leaves that field at the style's default.
        return addVisTextButtonStyle(name, up, down, checked, over, font, fontColor, null);
    }

    /**
     * Blank or null names for down, checked and over are skipped, but up and font are always
     * looked up and must exist in the skin. The style is returned after registration so callers
     * can still change it, as the "default" text button does.
     */
    private VisTextButton.VisTextButtonStyle addVisTextButtonStyle(String name, String up, String down, String checked, String over, String font, Color fontColor, Color checkedFontColor) {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.up = getDrawable(up);
        if (down != null && !down.isEmpty()) {
            style.down = getDrawable(down);
        }
        if (checked != null && !checked.isEmpty()) {
            style.checked = getDrawable(checked);
        }
        if (over != null && !over.isEmpty()) {
            style.over = getDrawable(over);
        }
        if (checkedFontColor != null) {
            style.checkedFontColor = checkedFontColor;
        }
        style.font = getFont(font);
        style.fontColor = fontColor;
        add(name, style, VisTextButton.VisTextButtonStyle.class);
        return style;
    }

    /**
     * The same drawable fills both background and image, so a button made from this style shows
     * the image over a background of the same image.
     */
    private VisImageButton.VisImageButtonStyle addVisImageButtonStyle(String name, String image) {
        VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = this.getDrawable(image);
        style.imageUp = this.getDrawable(image);
        add(name, style, VisImageButton.VisImageButtonStyle.class);
        return style;
    }

    /**
     * A Label.LabelStyle whose setters return this, so one copied style can be changed in a single
     * chained expression.
     */
    public static class LabelStyle extends Label.LabelStyle {

        public LabelStyle() {
            super();
        }

        /**
         * The copy constructor lets the fluent setters below replace fields on a new object
         * without touching the style stored in the skin.
         */
        public LabelStyle(Label.LabelStyle labelStyle) {
            super(labelStyle);
        }

        public LabelStyle background(Drawable background) {
            this.background = background;
            return this;
        }

        public LabelStyle fontColor(Color fontColor) {
            this.fontColor = fontColor;
            return this;
        }

        public LabelStyle font(BitmapFont font) {
            this.font = font;
            return this;
        }
    }

    /**
     * Looks the name up as a Label.LabelStyle in VisUI's current skin; Skin throws if it is
     * missing. The result is a copy, so chained changes stay local.
     */
    public static LabelStyle createLabelStyle(String style) {
        return new LabelStyle(VisUI.getSkin().get(style, Label.LabelStyle.class));
    }

}
