/*
 * Scratch-card recharge dialog: the static show() asks the server for recharge data for the
 * current provider, parses exchange rates and card-type definitions from the reply, and only then
 * constructs and shows the dialog. The constructor fills two tables, a rate table with alternating
 * row tints and a grid of card-type image buttons, and createUI places the card grid in a left
 * cell beside the rate table. Clicking a card stores its definition and swaps the left cell's
 * actor for a PIN/serial form, whose first button swaps the grid back; openInputBox therefore
 * relies on leftCell having been set by createUI. The texture atlas lives as long as the dialog is
 * on a stage and is disposed when it is removed.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;
import java.util.List;

// recharge by scratch card
public class SCRechargeDialog extends AppDialog {

    /**
     * One rate-table row as read from the reply: a card denomination and the amount it yields,
     * both read as ints.
     */
    static class ExchangeRate {

        public int denomination, amount;

    }

    /**
     * One card type from the reply; the code builds the atlas region name and is sent with the
     * recharge, and the byte bounds feed the PIN and serial length validators.
     */
    static class CardTypeDefinition {

        public String cardTypeCode;
        public String cardTypeName;
        public byte minPinLength;
        public byte maxPinLength;
        public byte minSerialLength;
        public byte maxSerialLength;
        public boolean serialRequired;

    }

    /**
     * The reply is read in a fixed order (rate count, rate pairs, card-type count, card-type
     * records), so this parser must match the server's layout field for field.
     */
    public static void show() throws Exception {
        OutboundMessage cmd = new OutboundMessage("GET_SC_RECHARGE_DATA");
        cmd.writeAscii(App.instance.getProvider());

        App.send(cmd, new ResponseProcessor() {

            @Override
            public void process(InboundMessage response) throws Exception {
                List<ExchangeRate> exchangeRates = new LinkedList<ExchangeRate>();
                // Counts are signed bytes; a count of zero or a negative value leaves the list
                // empty and the loop reads nothing.
                byte exchangeRateCount = response.readByte();
                for (int i = 0; i < exchangeRateCount; i++) {
                    ExchangeRate er = new ExchangeRate();
                    er.denomination = response.readInt();
                    er.amount = response.readInt();
                    exchangeRates.add(er);
                }
                List<CardTypeDefinition> cardTypes = new LinkedList<CardTypeDefinition>();
                byte cardTypeCount = response.readByte();
                for (int i = 0; i < cardTypeCount; i++) {
                    CardTypeDefinition ctd = new CardTypeDefinition();
                    ctd.cardTypeCode = response.readAscii();
                    ctd.cardTypeName = response.readString();
                    ctd.minPinLength = response.readByte();
                    ctd.maxPinLength = response.readByte();
                    ctd.minSerialLength = response.readByte();
                    ctd.maxSerialLength = response.readByte();
                    // Only the exact value 1 marks the serial as required; any other byte means it
                    // is optional.
                    byte serialRequired = response.readByte();
                    ctd.serialRequired = serialRequired == 1;
                    cardTypes.add(ctd);
                }
                App.showDialog(new SCRechargeDialog(exchangeRates, cardTypes));
            }

        }, true, true);
    }

    /**
     * Every card image comes from this atlas, which setStage disposes once the dialog leaves its
     * stage.
     */
    private TextureAtlas atlas = new TextureAtlas("recharge.atlas");
    private Table exchangeRateTable = new Table();
    private Table cardTypeTable = new Table();

    private Label.LabelStyle headerStyle;
    private Label.LabelStyle oddStyle;
    private Label.LabelStyle evenStyle;

    /**
     * The cell whose actor is swapped between the card grid and the input form; leftCellActor
     * remembers the current actor so a rebuild in createUI keeps showing the form if it was open.
     */
    private Cell leftCell;
    private Actor leftCellActor;

    private SCRechargeDialog(List<ExchangeRate> exchangeRates, List<CardTypeDefinition> cardTypes) {
        super(App.getString("RECHARGE_BY_SC"), true);

        // Each style is a copy of the skin's label style with the "rect" nine-patch tinted by an
        // RGBA8888 colour, giving the header and the two row parities distinct backgrounds.
        headerStyle = createLabelStyle(0x0037B1FF);
        oddStyle = createLabelStyle(0x4E6799FF);
        evenStyle = createLabelStyle(0x6076A3FF);

        {
            addExchangeRateHeaderCell(App.getString("RECHARGE_BY_SC.DENOMINATION")).growX();
            addExchangeRateSeparator();
            addExchangeRateHeaderCell(App.getString("RECHARGE_BY_SC.AMOUNT")).growX();
            addExchangeRateSeparator();
            addExchangeRateHeaderCell("KM").growX();
        }
        int i = 0;
        for (ExchangeRate exchangeRate : exchangeRates) {
            addExchangeRateRow(exchangeRate, i++);
        }

        cardTypeTable.defaults().space(16);
        i = 0;

        for (final CardTypeDefinition ctd : cardTypes) {
            // A row break comes before every even-indexed card except the first, so cards 0 and 1
            // share row one and cards 2 and 3 share row two.
            if (i != 0 && i % 2 == 0) {
                cardTypeTable.row();
            }
            addCardType(ctd);
            i++;
        }

    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // A null stage means the dialog was removed; after disposal the card drawables are
        // unusable, so this instance cannot be shown again.
        if (stage == null) {
            atlas.dispose();
        }
    }

    private void addCardType(final CardTypeDefinition ctd) {
        // The region name is "card_" plus the lowercased code, e.g. code "ABC" looks up
        // "card_abc".
        VisImageButton imgBtn = UI.createImageButton(new TextureRegionDrawable(atlas.findRegion("card_" + ctd.cardTypeCode.toLowerCase())), new Callback() {
            public void call() throws Exception {
                // show input box
                SCRechargeDialog.this.ctd = ctd;
                openInputBox();
            }
        });
        cardTypeTable.add(imgBtn);
    }

    private void addExchangeRateRow(ExchangeRate exchangeRate, int i) {
        // Rows are counted from 0, so the first data row gets the even style.
        Label.LabelStyle rowStyle = i % 2 == 0? evenStyle : oddStyle;

        exchangeRateTable.row();
        addExchangeRateCell(StringUtil.format(exchangeRate.denomination, "#,###") + "  ", rowStyle).growX();
        addExchangeRateSeparator();
        addExchangeRateCell(StringUtil.format(exchangeRate.amount, "#,###") + "  ", rowStyle).growX();
        addExchangeRateSeparator();
        // The third column shows the player's "sc" promotion rate for this amount, formatted
        // without decimals and followed by "%".
        addExchangeRateCell(StringUtil.format(App.getCPlayer().getPromotionRate("sc", exchangeRate.amount), "0") + "%  ", rowStyle).growX();
    }

    private Cell addExchangeRateCell(String text, Label.LabelStyle labelStyle) {
        VisLabel label = new VisLabel(text, labelStyle);
        label.setAlignment(Align.right);
        return exchangeRateTable.add(label).height(34);
    }

    private Cell addExchangeRateHeaderCell(String text) {
        VisLabel label = new VisLabel(text, headerStyle);
        label.setAlignment(Align.center);
        return exchangeRateTable.add(label).height(42).growX();
    }

    private void addExchangeRateSeparator() {
        Separator sep = new Separator();
        sep.getColor().set(1, 1, 1, 0.3f);
        // A one-pixel vertical rule stretched to the row height; the -1 left pad pulls it back
        // over the gap so it does not widen the row.
        exchangeRateTable.add(sep).padLeft(-1).width(1).growY();
    }

    private Label.LabelStyle createLabelStyle(int color) {
        // The skin style is copied so that the tinted background does not alter the shared
        // "medium" style.
        Label.LabelStyle lblStyle = new Label.LabelStyle(VisUI.getSkin().get("medium", Label.LabelStyle.class));
        lblStyle.background = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(color));
        return lblStyle;
    }

    @Override
    protected void createUI(Table table) {
        table.pad(12);

        // On the first build the card grid is shown; if the form was already open, it stays in
        // place.
        if (leftCellActor == null) {
            leftCellActor = cardTypeTable;
        }
        leftCell = table.add(leftCellActor).width(288).top();
        table.add(exchangeRateTable).width(App.landscapeMode? 360 : 288).top();

        // footer
        Table buttonsTable = getButtonsTable();
        buttonsTable.pad(0);
    }

    private CardTypeDefinition ctd;

    /**
     * Builds the form for the card type stored in ctd and puts it in the left cell; each call
     * builds fresh fields, so earlier input is discarded.
     */
    private void openInputBox() {
        Table table = new Table();
    	table.defaults().space(16);

    	table.add(new VisImage(atlas.findRegion("card_" + ctd.cardTypeCode.toLowerCase())));

		table.add(UI.createTextButton(App.getString("RECHARGE_BY_SC.SELECT_ANOTHER_CARD_TYPE"), "btn_positive", new Callback() {
			public void call() throws Exception {
                leftCellActor = cardTypeTable;
                leftCell.setActor(leftCellActor);
            }
        })).grow().row();

		// A new validator per form, so limits from a previously chosen card type never apply here.
		final FormValidator validator = new FormValidator(null);

		final VisValidatableTextField cardPinInput = new VisValidatableTextField();
		cardPinInput.setMessageText(App.getString("RECHARGE_BY_SC.CARD_PIN"));
		validator.notEmpty(cardPinInput, App.getString("REQUIRED"));
		// The message template's <%p0> and <%p1> become the minimum and maximum, e.g. min 12 and
		// max 15 give a message naming 12 and 15.
		String msg = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(ctd.minPinLength));
		msg = StringUtil.replaceAll(msg, "<%p1>", String.valueOf(ctd.maxPinLength));
		validator.length(cardPinInput, ctd.minPinLength, ctd.maxPinLength, msg);

		table.add(cardPinInput).colspan(2).growX().row();

		// The serial field is created even when not required, because the execute callback reads
		// its text; in that case it is never added to the table, so its empty text is sent.
		final VisValidatableTextField cardSerialInput = new VisValidatableTextField();
		if (ctd.serialRequired) {
			cardSerialInput.setMessageText(App.getString("RECHARGE_BY_SC.CARD_SERIAL"));
			validator.notEmpty(cardSerialInput, App.getString("REQUIRED"));
			msg = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(ctd.minSerialLength));
			msg = StringUtil.replaceAll(msg, "<%p1>", String.valueOf(ctd.maxSerialLength));
			validator.length(cardSerialInput, ctd.minSerialLength, ctd.maxSerialLength, msg);

			table.add(cardSerialInput).colspan(2).growX().row();
		}

		table.add(UI.createTextButton(App.getString("EXECUTE"), "btn_positive", new Callback() {
			public void call() throws Exception {
				// validate() must run first so isFormInvalid reflects the current field contents.
				validator.validate();
				if (validator.isFormInvalid()) {
					return;
				}

                OutboundMessage cmd = new OutboundMessage("RECHARGE_BY_SC");
                cmd.writeAscii(ctd.cardTypeCode);
                cmd.writeAscii(cardPinInput.getText());
                cmd.writeAscii(cardSerialInput.getText());

                App.send(cmd, new ResponseProcessor() {

                    @Override
                    public void process(InboundMessage response) throws Exception {
                        // The reply's long value is formatted as money and replaces $VALUE$ in the
                        // success message.
                        long v = response.readLong();
                        UI.alert(StringUtil.replaceAll(App.getString("RECHARGE_BY_SC.SUCCESS"), "$VALUE$", StringUtil.formatMoney(v)), UI.ALERT_GENERAL);
                    }

                }, true, true);
            }
        })).left().growX().height(64).colspan(2);

        // Replaces whatever the left cell showed, normally the card grid.
        leftCellActor = table;
        leftCell.setActor(leftCellActor);
    }

}
