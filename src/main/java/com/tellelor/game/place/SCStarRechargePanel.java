/*
 * Scratch-card recharge form as an embeddable panel: the constructor refreshes promotions and
 * requests recharge data, and the reply fills the card-type and card-value select boxes, attaches
 * the card-type change listener and lays out the form. Choosing a card type runs changeCardType,
 * which asks for that type's guide, rebuilds the value list and re-adds the PIN and serial
 * validators for the type, storing it in ctd. The panel is its own submit callback: call() checks
 * the validator, ctd, the chosen value and the type, then sends the recharge with captcha data and
 * refreshes the captcha on each response. ExchangeRateDialog shows the rate table on request.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.CaptchaTable;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;

import java.util.LinkedList;
import java.util.List;

// recharge by scratch card
public class SCStarRechargePanel extends VisTable implements Callback {

    /**
     * One exchange-rate row: a denomination and the amount it yields, both read as ints.
     */
    static class ExchangeRate {

        public int denomination, amount;

    }

    /**
     * One card type as read from the reply; cardValues holds the face values offered in the value
     * select box for this type.
     */
    static class CardTypeDefinition {

        public String cardTypeCode;
        public String cardTypeName;
        public byte minPinLength;
        public byte maxPinLength;
        public byte minSerialLength;
        public byte maxSerialLength;
        public boolean serialRequired;
        public long[] cardValues;
    }

    private Cell cardTypeCell;
    /**
     * Set only in changeCardType when a real type is matched; while it is null, call() sends
     * nothing.
     */
    private CardTypeDefinition ctd;
    private VisValidatableTextField cardPinInput = new VisValidatableTextField("");
    private VisValidatableTextField cardSerialInput = new VisValidatableTextField("");
    /**
     * Shared by the PIN, serial and captcha inputs, so one validate() call covers the whole form.
     */
    private FormValidator validator = new FormValidator(null);
    private VisSelectBox<SelectBoxItem> cardTypeInput = new VisSelectBox<>();
    private VisSelectBox<SelectBoxItem> cardValueInput = new VisSelectBox<>();
    private List<CardTypeDefinition> cardTypeDefinitions = new LinkedList<>();
    private CaptchaTable captchaTable = new CaptchaTable(validator, 160,61,61);

    public SCStarRechargePanel() throws Exception {
        // The promotion rates of the exchange-rate table; reloaded at most every 10 minutes.
        App.getCPlayer().updatePromotion();
        // The panel stays empty until this reply arrives, because layoutUI runs inside the
        // processor.
        OutboundMessage cmd = new OutboundMessage("GET_SC_RECHARGE_DATA");
        cmd.writeAscii(App.instance.getProvider());

        App.send(cmd, new ResponseProcessor() {

            @Override
            public void process(InboundMessage response) throws Exception {
                List<ExchangeRate> exchangeRates = new LinkedList<ExchangeRate>();
                byte exchangeRateCount = response.readByte();
                for (int i = 0; i < exchangeRateCount; i++) {
                    ExchangeRate er = new ExchangeRate();
                    er.denomination = response.readInt();
                    er.amount = response.readInt();
                    exchangeRates.add(er);
                }
                byte cardTypeCount = response.readByte();
                for (int i = 0; i < cardTypeCount; i++) {
                    CardTypeDefinition ctd = new CardTypeDefinition();
                    ctd.cardTypeCode = response.readAscii();
                    ctd.cardTypeName = response.readString();
                    ctd.minPinLength = response.readByte();
                    ctd.maxPinLength = response.readByte();
                    ctd.minSerialLength = response.readByte();
                    ctd.maxSerialLength = response.readByte();
                    byte serialRequired = response.readByte();
                    ctd.serialRequired = serialRequired == 1;

                    // Each card-type record ends with a byte count followed by that many longs of
                    // allowed card values.
                    byte cardValueCount = response.readByte();
                    long[] cardValues = new long[cardValueCount];
                    for (int j = 0; j < cardValueCount; j++) {
                        cardValues[j] = response.readLong();
                    }
                    ctd.cardValues = cardValues;

                    cardTypeDefinitions.add(ctd);
                }

                // getCardValues reads the current card-type selection, so the card-type items must
                // be set before the value list is built.
                cardTypeInput.setItems(getCardItems(getString("CARD_TYPES")));
                cardValueInput.setItems(getCardValues(getString("CARD_VALUES")));
                // Index 0 is the title placeholder, whose empty code makes changeCardType return
                // without effect.
                if(cardTypeDefinitions.size()>0){
                    cardTypeInput.setSelectedIndex(0);
                }

                ChangeListener changeListener = new ChangeListener() {

                    @Override
                    public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                        try {
                            changeCardType();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The listener is attached after the items are set, and changeCardType is then
                // called once directly to apply the initial selection.
                cardTypeInput.addListener(changeListener);
                changeCardType();
                layoutUI(exchangeRates);
            }

        }, true, true);
    }

    /**
     * Rebuilds the form from scratch; the exchange rates are captured only for the rate dialog's
     * button.
     */
    public void layoutUI(final List<ExchangeRate> exchangeRates) {
        clearChildren();
        defaults().space(24);

        Table frmAction = new VisTable();
        frmAction.defaults().space(12);

        addInputControl(frmAction, "CARD_TYPE", cardTypeInput).row();
        addInputControl(frmAction, "CARD_VALUES", cardValueInput).row();
        addInputControl(frmAction, "CARD_PIN", cardPinInput).row();
        addInputControl(frmAction, "CARD_SERIAL", cardSerialInput).row();
        addInputControl(frmAction, "CAPTCHA", captchaTable).row();
        Table buttons = new VisTable().pad(12);
        buttons.defaults().space(12);
        Callback cbExchangeRate = new Callback() {
            @Override
            public void call() {
                App.showDialog(new ExchangeRateDialog(exchangeRates));
            }
        };
        buttons.add(App.createTextButton(getString("EXCHANGE_RATE_CONTAINER"), "btn_blue", cbExchangeRate)).size(180, 61);
        // Passing this makes the submit button run call().
        buttons.add(App.createTextButton(getString("SUBMIT"), "btn_blue", this)).size(180, 61);

        frmAction.add(buttons);
        this.add(frmAction).fill().center();
    }

    /**
     * The list starts with a title entry whose value is an empty string, followed by one entry per
     * card type with the uppercased name as text and the code as value.
     */
    public Array<SelectBoxItem> getCardItems(String title) {
        Array<SelectBoxItem> list = new Array<>();
        list.add(new SelectBoxItem(title, ""));
        for (CardTypeDefinition ctd : cardTypeDefinitions) {
            String value = ctd.cardTypeCode;
            list.add(new SelectBoxItem(ctd.cardTypeName.toUpperCase(), value));
        }
        return list;
    }

    /**
     * The title entry holds 0L; only the values of the card type whose code matches the current
     * selection follow, so with the title selected the list has just the title.
     */
    public Array<SelectBoxItem> getCardValues(String title) {
        Array<SelectBoxItem> list = new Array<>();
        list.add(new SelectBoxItem(title, 0L));
        for (CardTypeDefinition ctd : cardTypeDefinitions) {
            if (ctd.cardTypeCode.equals(cardTypeInput.getSelected().getValue().toString())) {
                for (long val : ctd.cardValues) {
                    list.add(new SelectBoxItem(StringUtil.formatMoney(val), val));
                }
            }
        }
        return list;
    }

    /**
     * The prompt appears only on text fields; select boxes and the captcha table get none, and
     * every control is 61 high.
     */
    private Cell addInputControl(Table table, String strKeyName, Actor actor) {
        String promptText = getString(strKeyName);
        if (actor instanceof VisTextField) {
            ((VisTextField) actor).setMessageText(promptText);
        }
        return table.add(actor).height(61).growX();
    }

    /**
     * Every text key used by the panel is looked up under the "RECHARGE_BY_SC." prefix.
     */
    private String getString(String key) {
        return App.getString("RECHARGE_BY_SC." + key);
    }

    private void changeCardType() throws Exception {

        // With nothing selected or the title entry chosen, the earlier value list, validators and
        // ctd stay as they were.
        if (cardTypeInput.getSelected() == null) return;

        String cardTypeCode = (String) cardTypeInput.getSelected().getValue();
        if (cardTypeCode == null
                || cardTypeCode.isEmpty()) {
            return;
        }

        OutboundMessage cmd = new OutboundMessage("GET_SC_CARD_TYPE_GUIDE");
        cmd.writeAscii(cardTypeCode);

        App.send(cmd, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                if (!success) {
                    return success;
                }
                // the guide data is read but not shown
                response.readAscii();
                response.readAscii();
                response.readAscii();
                response.readAscii();

                return success;
            }
        }, true, true);

        // The value list is rebuilt for the newly selected type right after the guide request is
        // sent, without waiting for its reply.
        cardValueInput.setItems(getCardValues(getString("CARD_VALUES")));

        String cardTypeTarget = cardTypeInput.getSelected().getValue().toString();
        // Clearing first keeps the previous type's length limits from piling up on the fields.
        cardPinInput.getValidators().clear();
        cardSerialInput.getValidators().clear();
        // The first definition with a matching code wins; if none matches, ctd keeps its old value
        // and the fields have no rules.
        for (CardTypeDefinition d : cardTypeDefinitions) {
            if (d.cardTypeCode.equals(cardTypeTarget)) {
                this.ctd = d;

                validator.notEmpty(cardPinInput, App.getString("REQUIRED"));
                String msg = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(d.minPinLength));
                msg = StringUtil.replaceAll(msg, "<%p1>", String.valueOf(d.maxPinLength));
                validator.length(cardPinInput, d.minPinLength, d.maxPinLength, msg);

                // As in the dialog, the serial is checked only where the card type requires one.
                if (d.serialRequired) {
                    validator.notEmpty(cardSerialInput, App.getString("REQUIRED"));
                    msg = StringUtil.replaceAll(App.getString("LENGTH_VIOLATED"), "<%p0>", String.valueOf(d.minSerialLength));
                    msg = StringUtil.replaceAll(msg, "<%p1>", String.valueOf(d.maxSerialLength));
                    validator.length(cardSerialInput, d.minSerialLength, d.maxSerialLength, msg);
                }
                break;
            }
        }
    }

    /**
     * Checks run in order: form validity, a matched card type, a chosen value, then a non-empty
     * selected code.
     */
    public void call() throws Exception {

        validator.validate();

        if (validator.isFormInvalid()) {
            return;
        }
        if (ctd == null) {
            return;
        }
        if (!validateCardValueInput()) {
            return;
        }

        // The selection is checked again because ctd may still belong to an earlier choice when
        // the title entry is now selected.
        String cardTypeCode = (String) cardTypeInput.getSelected().getValue();
        if (cardTypeCode == null
                || cardTypeCode.isEmpty()) {
            return;
        }

        // Field order (type code, PIN, serial, captcha text, captcha client id, card value) must
        // match what the server reads.
        OutboundMessage cmd = new OutboundMessage("RECHARGE_BY_SC");
        cmd.writeAscii(ctd.cardTypeCode);
        cmd.writeAscii(cardPinInput.getText());
        cmd.writeAscii(cardSerialInput.getText());
        cmd.writeAscii(captchaTable.getText());
        cmd.writeLong(captchaTable.getClientId());
        // The cast is reached only after validateCardValueInput has rejected the 0L title entry.
        cmd.writeLong((Long) cardValueInput.getSelected().getValue());

        App.send(cmd, new ResponseHandler() {

            @Override
            public boolean handle(InboundMessage response, boolean success) throws Exception {
                // A new captcha is fetched on every response, failed or not.
                captchaTable.updateCaptcha();

                if (success) {
                    cardPinInput.setText("");
                    cardSerialInput.setText("");
                    // Resetting to the title entry means the next submit needs a value chosen
                    // again.
                    cardValueInput.setSelectedIndex(0);

                    long v = response.readLong();
                    // A positive value selects the "SUCCESS" text; zero or less selects
                    // "WAITING_FOR_PROGRESSING", e.g. v = 0 shows the pending message.
                    String msg = v > 0 ? "SUCCESS" : "WAITING_FOR_PROGRESSING";
                    UI.alert(StringUtil.replaceAll(getString(msg), "$VALUE$", StringUtil.formatMoney(v)), UI.ALERT_GENERAL);
                }

                return success;
            }

        }, true, true);
    }

    /**
     * Inner dialog that lays out the captured rates in three columns, reusing the panel's key
     * lookup for its title and headers.
     */
    class ExchangeRateDialog extends AppDialog {

        private final List<ExchangeRate> exchangeRates;

        public ExchangeRateDialog(final List<ExchangeRate> exchangeRates) {
            super(SCStarRechargePanel.this.getString("EXCHANGE_RATE_CONTAINER_TITLE"), true);
            this.exchangeRates = exchangeRates;
            this.setBackground(App.getDrawable("dialog_bg"));
        }

        @Override
        protected void createUI(Table table) {
            table.pad(0);
            getButtonsTable().pad(0);

            Table rateTable = new Table();
            addHeaderCell(rateTable, "DENOMINATION");
            addHeaderCell(rateTable, "DISCOUNT");
            addHeaderCell(rateTable, "TOTAL_STAR");

            int i = 0;
            for (ExchangeRate exchangeRate : exchangeRates) {
                // The promotion rate is looked up per amount, so rows can show different
                // discounts.
                short promotionRate = App.getCPlayer().getPromotionRate("sc", exchangeRate.amount);
                rateTable.row();
                addDataCell(rateTable, i, StringUtil.formatMoney(exchangeRate.denomination));
                addDataCell(rateTable, i, StringUtil.format(promotionRate, "0") + "%");
                addDataCell(rateTable, i, StringUtil.formatMoney(exchangeRate.amount));
                i++;
            }
            table.add(rateTable).width(636);
        }

        protected Cell addHeaderCell(Table table, String key) {
            VisLabel label = new VisLabel(SCStarRechargePanel.this.getString(key).toUpperCase(), "table_row_hdr");
            label.setAlignment(Align.center);
            return table.add(label).growX().fill();
        }

        protected Cell addDataCell(Table table, int i, String val) {
            // Rows are counted from 0, so the first data row uses "table_row_even".
            String cellStyle = "table_row_" + (i % 2 == 0 ? "even" : "odd");
            VisLabel lbl = new VisLabel(val, cellStyle);
            lbl.setAlignment(Align.center);
            return table.add(lbl).growX().fill();
        }
    }

    /**
     * The title entry's value 0L prints as "0", so leaving the title selected shows an alert and
     * blocks the submit.
     */
    private boolean validateCardValueInput() {
        if (String.valueOf(cardValueInput.getSelected().getValue()).trim().equals("0")) {
            UI.alert(getString("CARD_VALUE_REQUIRED"), UI.ALERT_GENERAL);
            return false;
        }
        return true;
    }

}
