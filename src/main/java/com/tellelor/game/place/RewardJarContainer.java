/*
 * Builds a collapsible panel with one jackpot row per game and a row of three bet-amount buttons
 * above them. The chosen amount lives in currentAmount and in the betAmount preference.
 * retrievePotAmount sends GET_AVAILABLE_POT and writes each game's pot for that amount into the
 * row's named label. A forever-repeating action tries a refresh every 10 seconds, skipping it when
 * the last request went out less than 5 seconds earlier or when the panel or any ancestor is
 * hidden. updateState refreshes and scales the panel in when it opens, and tapping a game row
 * collapses the panel before running that game's callback.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.HolySwordCallback;
import com.tellelor.game.callback.MiniPokerCallback;
import com.tellelor.game.callback.ShowAladdinDialogCallback;
import com.tellelor.game.callback.ShowLanWaiFongDialogCallback;
import com.tellelor.game.callback.ShowThunderDialogCallback;
import com.tellelor.game.callback.SlotGameSelectionCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

/** 獎勵瓶容器 */
public class RewardJarContainer extends FloatAccordion {

	/** 上次取得獎池金額的時間 */
	private long lastRetrievePotAmountTime;

	/** 當前金額 */
	private int currentAmount;

	/**
	 * 獎勵瓶容器
	 */
	public RewardJarContainer() {
		super( "reward_jar" );
	}

	@Override
	public Group createContent() {
		// The bet buttons share a libGDX ButtonGroup, which by default keeps exactly one button
		// checked.
		ButtonGroup< Button > buttonGroup = new ButtonGroup<>();

		// 獎池金額按鈕
		Table buttonTable = new VisTable().background( "btn_purple" );
		buttonTable.pad( 2, 1, 2, 1 ).defaults().space( 1 );
		// Without a saved choice the 100 button starts checked, the one the button group checks
		// first anyway.
		this.currentAmount = this.getPreferences().getInteger( "betAmount", 100 );
		this.addBetAmountButton( 100, "100", this.currentAmount, buttonTable, buttonGroup );
		this.addBetAmountButton( 1000, "1K", this.currentAmount, buttonTable, buttonGroup );
		this.addBetAmountButton( 10000, "10K", this.currentAmount, buttonTable, buttonGroup );

		// 內容容器
		final Table content = new VisTable().background( this.key + "_bg" ).pad( 36, 18, 20, 18 );
		content.defaults().pad( 4 ).space( 8 );
		content.add( buttonTable ).row();
		this.addJarButton( content, "MINI_POKER", new MiniPokerCallback() );
		this.addJarButton( content, "HOLY_SWORD", new HolySwordCallback() );
		this.addJarButton( content, "EXPLORING_EGYPT", new SlotGameSelectionCallback() );
		this.addJarButton( content, "ALADDIN", new ShowAladdinDialogCallback() );
		this.addJarButton( content, "THUNDER_TRANSMISSION", new ShowThunderDialogCallback() );
		this.addJarButton( content, "LAN_WAI_FONG", new ShowLanWaiFongDialogCallback() );
		content.pack();
		// Transform is enabled so that the scale actions in updateState take effect. The top
		// origin makes the panel grow and shrink from its top edge.
		content.setTransform( true );
		content.setOrigin( Align.top );
		content.setPosition( 0, -24, Align.top );
		// The cycle runs the check and then waits 10 seconds. A bet-button click 3 seconds before
		// a tick updates the timestamp, so that tick is skipped and the next refresh comes about
		// 10 seconds later.
		this.addAction( Actions.forever( Actions.sequence( Actions.run( new Runnable() {

			@Override
			public void run() {
				if ( System.currentTimeMillis() - RewardJarContainer.this.lastRetrievePotAmountTime < 5000 ) {
					return;
				}

				// The loop walks from content up through every ancestor, and any invisible one
				// cancels the refresh. Only visibility is tested, not whether content is still
				// attached.
				Group group = content;
				while ( group != null ) {
					if ( !group.isVisible() ) {
						return;
					}
					group = group.getParent();
				}

				// Periodic refreshes animate, so the labels roll toward their new values.
				RewardJarContainer.this.retrievePotAmount( true );
			}

		} ), Actions.delay( 10 ) ) ) );
		return content;
	}

	private void addBetAmountButton( final int amount, String text, int currentAmount,
			Table container, ButtonGroup< Button > buttonGroup ) {
		VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
		style.font = VisUI.getSkin().getFont( "b-medium" );
		style.fontColor = Color.LIGHT_GRAY;
		style.overFontColor = Color.WHITE;
		style.checkedFontColor = Color.YELLOW;
		style.checked = App.getDrawable( "btn_blue" );
		VisTextButton button = new VisTextButton( text, style );
		UI.addClickCallback( button, new Callback() {

			@Override
			public void call() {
				// The amount is saved and flushed so it survives a restart. It is then refetched
				// without animation, so the labels jump straight to the new amount's pots.
				RewardJarContainer.this.currentAmount = amount;
				Preferences preference = RewardJarContainer.this.getPreferences();
				preference.putInteger( "betAmount", RewardJarContainer.this.currentAmount );
				preference.flush();
				RewardJarContainer.this.retrievePotAmount( false );
			}

		} );
		// Only the button whose amount matches the saved one is checked here.
		if ( currentAmount == amount ) {
			button.setChecked( true );
		}
		container.add( button ).size( 96, 48 );
		buttonGroup.add( button );
	}

	private void addJarButton( Table table, String text, final Callback callback ) {
		Button button = UI.createImageButton( this.key + "_row_bg", new Callback() {

			@Override
			public void call() throws Exception {
				// Setting state 0 and calling updateState collapses the panel before the game's
				// own callback runs.
				RewardJarContainer.this.state = 0;
				RewardJarContainer.this.updateState();
				callback.call();
			}

		} );
		// The icon name comes from the lowercased key; for example, MINI_POKER becomes
		// ic_mini_poker_sm.
		VisImage icon = new VisImage( "ic_" + text.toLowerCase() + "_sm" );
		AnimatedNumberLabel potAmountLabel = new AnimatedNumberLabel( 0L, "small" );
		potAmountLabel.setColor( new Color( 0xe9cb3cff ) );
		potAmountLabel.setWidth( 192 );
		VisLabel textLabel = new VisLabel( App.getString( text ), "small" );
		textLabel.setColor( new Color( 0xc6c8ddff ) );
		textLabel.setWidth( 192 );
		icon.setPosition( 28, 40, Align.center );
		textLabel.setPosition( 80, 54, Align.left );
		potAmountLabel.setPosition( 80, 26, Align.left );
		button.addActor( icon );
		button.addActor( textLabel );
		button.addActor( potAmountLabel );
		// This name is the lookup key that retrievePotAmount builds from each server key. A key
		// with no matching row finds null, and its values are read but ignored.
		potAmountLabel.setName( text + "_POT_VALUE" );
		table.add( button ).padLeft( 16 ).row();
	}

	/** 取得獎池金額 */
	private synchronized void retrievePotAmount( final boolean animate ) {
		try {
			OutboundMessage outbound = new OutboundMessage( "GET_AVAILABLE_POT" );
			// Only the pots for the star currency are requested.
			outbound.writeByte(( byte ) App.CURRENCY_STAR );
			App.send( outbound, new ResponseProcessor() {

				@Override
				public void process( InboundMessage inbound ) throws Exception {
					// The reply holds a byte count of games, and for each game an ASCII key, a
					// byte count of pairs, and then that many int amount / long value pairs.
					byte gameCount = inbound.readByte();
					for ( int idx = 0; idx < gameCount; idx++ ) {
						String key = inbound.readAscii();
						AnimatedNumberLabel potAmountLabel = RewardJarContainer.this.content
								.findActor( key + "_POT_VALUE" );
						byte amountCount = inbound.readByte();
						for ( int inneridx = 0; inneridx < amountCount; inneridx++ ) {
							int amount = inbound.readInt();
							long value = inbound.readLong();
							// Every pair is read to keep the stream aligned, but only the one for
							// the current bet is shown. With currentAmount 1000 and pairs (100,
							// 5), (1000, 80), (10000, 900), the label is set to 80.
							if ( amount != RewardJarContainer.this.currentAmount
									|| potAmountLabel == null ) {
								continue;
							}
							potAmountLabel.setValue( value );
							if ( !animate ) {
								potAmountLabel.finishAnimation();
							}
						}
					}
				}

			}, false, false );
			// The timestamp is taken when the request is sent, not when the reply arrives, and
			// click-triggered calls reset it too.
			this.lastRetrievePotAmountTime = System.currentTimeMillis();
		} catch ( Exception e ) {
			App.handleException( e );
		}
	}

	@Override
	public void updateState() {
		// Clearing the actions first cancels any open or close animation still running, so the new
		// one starts from the current scale.
		this.content.clearActions();
		// State 1 opens the panel, state 0 shrinks it and removes it, and any other state only
		// stops the running animation.
		if ( this.state == 1 ) {
			this.retrievePotAmount( false );
			this.addActorAt( 0, this.content );
			this.content.addAction( Actions.scaleTo( 1, 1, 0.25f ) );
		} else {
			if ( this.state == 0 ) {
				this.content.addAction( Actions.sequence( //
						Actions.scaleTo( 0, 0, 0.25f ), Actions.removeActor() ) );
			}
		}
	}

	/** 取得獎勵瓶工廠 */
	public static FloatAccordionFactory getRewardJarFactory() {
		// Each create() call returns a new, independent container.
		return new FloatAccordionFactory() {

			@Override
			public FloatAccordion create() {
				return new RewardJarContainer();
			}

		};
	}

}
