/*
 * Opens a dialog that previews every widget style registered in the VisUI skin, so all the styles
 * can be compared side by side. call() passes an anonymous AppDialog whose createUI fills a
 * content table one section at a time. For each widget class, it asks the skin for all styles of
 * that class, adds a header label, then creates one widget per style and places it through
 * addUiExample, which wraps rows after three widgets. The row counter is a local int carried
 * through addUiExample's return value, and each section starts its own count at 0. The filled
 * table is finally wrapped in a fixed-size scroll pane.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.tellelor.game.App;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

public class ShowUIExampleCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new AppDialog("UI Example", true) {
            @Override
            protected void createUI(Table table) {
                Table contentTable = new Table();
                // Every cell added to contentTable inherits 8 pixels of spacing, which separates
                // both the examples and the section headers.
                contentTable.defaults().space(8);

                // Skin.getAll returns null when the skin holds no resource of the requested type,
                // and the null check then skips the whole section, header included. Each section
                // below repeats this pattern for another style class.
                ObjectMap<String, SelectBox.SelectBoxStyle> selectBoxStyles = VisUI.getSkin().getAll(SelectBox.SelectBoxStyle.class);
                if (selectBoxStyles != null) {
                    // index counts how many examples sit in the current row; it starts at 0
                    // because the header's row() call leaves the table on a fresh row.
                    int index = 0;
                    // The header spans four columns and grows, so it stretches across the example
                    // grid instead of occupying one of its cells.
                    contentTable.add(new VisLabel("SelectBox", "validation")).colspan(4).grow().row();
                    // ObjectMap keeps no insertion order, so examples appear in the map's
                    // iteration order, not in the order the styles were defined in the skin.
                    for (ObjectMap.Entry<String, SelectBox.SelectBoxStyle> entry : selectBoxStyles.entries()) {
                        // The select box is created with no items, so only its styled frame is
                        // shown and the style name does not appear.
                        SelectBox<Object> selectBox = new SelectBox<>(entry.value);
                        // Reassigning index is what carries the row position forward; passing it
                        // without storing the result would never wrap rows.
                        index = addUiExample(contentTable, selectBox, index);
                    }
                    // Ends a row that is only partly filled, for example after 4 styles (3 then
                    // 1), so the next header starts on its own line.
                    contentTable.row();
                }

                ObjectMap<String, VisTextField.VisTextFieldStyle> visTextFieldStyles = VisUI.getSkin().getAll(VisTextField.VisTextFieldStyle.class);
                if (visTextFieldStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("VisTextField", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, VisTextField.VisTextFieldStyle> entry : visTextFieldStyles.entries()) {
                        // The style name is used as the field's initial text, which labels each
                        // example with the style it shows.
                        VisTextField textField = new VisTextField(entry.key, entry.value);
                        index = addUiExample(contentTable, textField, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, TextField.TextFieldStyle> textFieldStyles = VisUI.getSkin().getAll(TextField.TextFieldStyle.class);
                if (textFieldStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("TextField", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, TextField.TextFieldStyle> entry : textFieldStyles.entries()) {
                        TextField textField = new TextField(entry.key, entry.value);
                        index = addUiExample(contentTable, textField, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, CheckBox.CheckBoxStyle> checkBoxStyles = VisUI.getSkin().getAll(CheckBox.CheckBoxStyle.class);
                if (checkBoxStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("CheckBox", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, CheckBox.CheckBoxStyle> entry : checkBoxStyles.entries()) {
                        CheckBox checkBox = new CheckBox(entry.key, entry.value);
                        index = addUiExample(contentTable, checkBox, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, VisCheckBox.VisCheckBoxStyle> visCheckBoxStyles = VisUI.getSkin().getAll(VisCheckBox.VisCheckBoxStyle.class);
                if (visCheckBoxStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("VisCheckBox", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, VisCheckBox.VisCheckBoxStyle> entry : visCheckBoxStyles.entries()) {
                        VisCheckBox visCheckBox = new VisCheckBox(entry.key, entry.value);
                        index = addUiExample(contentTable, visCheckBox, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, VisTextButton.VisTextButtonStyle> vTextButtonStyles = VisUI.getSkin().getAll(VisTextButton.VisTextButtonStyle.class);
                if (vTextButtonStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("VisTextButton", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, VisTextButton.VisTextButtonStyle> entry : vTextButtonStyles.entries()) {
                        VisTextButton visTextButton = new VisTextButton(entry.key, entry.value);
                        index = addUiExample(contentTable, visTextButton, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, TextButton.TextButtonStyle> tButtonStyles = VisUI.getSkin().getAll(TextButton.TextButtonStyle.class);
                if (tButtonStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("TextButton", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, TextButton.TextButtonStyle> entry : tButtonStyles.entries()) {
                        TextButton textButton = new TextButton(entry.key, entry.value);
                        index = addUiExample(contentTable, textButton, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, Button.ButtonStyle> buttonStyles = VisUI.getSkin().getAll(Button.ButtonStyle.class);
                if (buttonStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("Button", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, Button.ButtonStyle> entry : buttonStyles.entries()) {
                        // A plain Button draws no text itself, so a label holding the style name
                        // is added as its child to identify the example.
                        Button button = new Button(entry.value);
                        button.add(new VisLabel(entry.key));
                        index = addUiExample(contentTable, button, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, Slider.SliderStyle> sliderStyles = VisUI.getSkin().getAll(Slider.SliderStyle.class);
                if (sliderStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("Slider", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, Slider.SliderStyle> entry : sliderStyles.entries()) {
                        // Arguments give a range of 0 to 100 in steps of 1, and true makes the
                        // slider vertical.
                        VisSlider slider = new VisSlider(0, 100, 1, true, entry.value);
                        index = addUiExample(contentTable, slider, index);
                        // getCell finds the cell that addUiExample just created for this slider,
                        // so it must run after the add; fixing that cell's height at 160 pixels
                        // makes the row tall enough for a vertical slider.
                        Cell<VisSlider> cell = contentTable.getCell(slider);
                        cell.height(160);
                    }
                    contentTable.row();
                }

                ObjectMap<String, VisImageButton.VisImageButtonStyle> vImageButtonStyles = VisUI.getSkin().getAll(VisImageButton.VisImageButtonStyle.class);
                if (vImageButtonStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("VisImageButton", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, VisImageButton.VisImageButtonStyle> entry : vImageButtonStyles.entries()) {
                        // Image buttons are built from the style alone and carry no caption, so
                        // the style name is not shown here; the same holds for the separators
                        // below.
                        VisImageButton visImageButton = new VisImageButton(entry.value);
                        index = addUiExample(contentTable, visImageButton, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, Separator.SeparatorStyle> separatorStyles = VisUI.getSkin().getAll(Separator.SeparatorStyle.class);
                if (separatorStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("Separator", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, Separator.SeparatorStyle> entry : separatorStyles.entries()) {
                        Separator separator = new Separator(entry.value);
                        index = addUiExample(contentTable, separator, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, LinkLabel.LinkLabelStyle> linkLabelStyles = VisUI.getSkin().getAll(LinkLabel.LinkLabelStyle.class);
                if (linkLabelStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("LinkLabel", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, LinkLabel.LinkLabelStyle> entry : linkLabelStyles.entries()) {
                        LinkLabel linkLabel = new LinkLabel(entry.key, entry.value);
                        linkLabel.setAlignment(Align.center);
                        index = addUiExample(contentTable, linkLabel, index);
                    }
                    contentTable.row();
                }

                ObjectMap<String, Label.LabelStyle> labelStyles = VisUI.getSkin().getAll(Label.LabelStyle.class);
                if (labelStyles != null) {
                    int index = 0;
                    contentTable.add(new VisLabel("Label", "validation")).colspan(4).grow().row();
                    for (ObjectMap.Entry<String, Label.LabelStyle> entry : labelStyles.entries()) {
                        Label label = new Label(entry.key, entry.value);
                        label.setAlignment(Align.center);
                        index = addUiExample(contentTable, label, index);
                    }
                    contentTable.row();
                }

                // The scroll pane holds the whole grid, and size(880, 480) fixes its cell so the
                // dialog keeps that size however many styles the skin has, with extra content
                // scrolling.
                VisScrollPane scrollPane = new VisScrollPane(contentTable);
                table.pad(8).add(scrollPane).size(880, 480);
                // Sets the padding of the button table to zero on all sides.
                getButtonsTable().pad(0);
            }
        });
    }

    // Adds the actor to the table and starts a new row after every three examples
    private int addUiExample(Table table, Actor actor, int index) {
        // Each example gets a 280-pixel-wide cell, and fill(false) keeps the actor at its
        // preferred size inside it instead of stretching it to the cell.
        table.add(actor).width(280).fill(false);
        index++;
        // Worked example: index 2 becomes 3, the row ends and 0 is returned; index 0 or 1 simply
        // returns 1 or 2.
        if (index >= 3) {
            table.row();
            index = 0;
        }

        // The caller must store this value and pass it back for its next example, since the
        // counter lives only in the caller's local variable.
        return index;
    }
}
