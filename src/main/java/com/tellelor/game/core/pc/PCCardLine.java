/*
 * Holds an ordered list of cards and lays them out in groups of rowSize. Cards in a group share
 * one x and step down by rowSpacing, and each next group is moved by a spacing that fits into w or
 * h but is capped by the maximum. The alignment picks the direction of those steps and whether the
 * layout starts at, ends at or is centered on the group's origin. Layout only writes each card's
 * targetX, targetY and targetR; cards move when animateReturn runs, either from
 * alignElements(true) or from setCards and addCards. A count badge and a title can be shown as
 * extra children.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.LinkedList;
import java.util.List;

public class PCCardLine extends Group {
	private byte rowSize = 1;
	private int rowSpacing = 48;

	/**
	 * w and h are the span the groups are spread over, and the max values cap the space between
	 * neighbouring groups; computedW and computedH hold the span actually used by the last layout.
	 */
	private float w, h;
	private float computedW, computedH;
	private int maxHSpacing, maxVSpacing;
	private boolean shouldDisplayCardCount = false;
	private boolean shouldRuinCard = true;
	private int align = Align.bottomLeft;

	private final LinkedList<PCCard> cards = new LinkedList<>();
	private final VisImage cardCountBg = new VisImage("card_count_bg");
	private final VisLabel cardCountLabel = new VisLabel("", "b-xx-large");

	public final PCCardSprite cs;

	private VisLabel titleText;
	private VisImage titleIcon;
	public Group titleContainer = new Group();

	/**
	 * Z-index saved by toFront or toBack for resetZIndex; -1 means nothing is saved.
	 */
	private int lastZIndex = -1;

	public PCCardLine (PCCardSprite<PCCard> cs) {

		this.cs = cs;

		this.cardCountLabel.setSize(56, 56);
		this.cardCountLabel.setAlignment(Align.center);
		this.cardCountLabel.setOrigin(Align.center);
		// The badge and its label are centered on the group's origin.
		this.cardCountLabel.setPosition(0, 0, Align.center);

		this.cardCountBg.setOrigin(Align.center);
		this.cardCountBg.setPosition(0, 0, Align.center);
	}

	/**
	 * Detaches the card from its current parent and converts its position into this group's space,
	 * so it starts from where it was on screen and later animates into place. A card with no
	 * parent keeps its coordinates. A card already in this line is only removed, so it can be
	 * reinserted at a new index.
	 */
	public void prepareAdd (PCCard card) {
		Group previousParent = card.getParent();

		if (previousParent == null) {
			return;
		}

		if (previousParent instanceof PCCardLine) {
			((PCCardLine) previousParent).removeCard(card);
		} else {
			card.remove();
		}

		if (previousParent == this) {
			return;
		}

		Vector2 pos = previousParent.localToStageCoordinates(new Vector2(card.getX(), card.getY()));
		pos = this.stageToLocalCoordinates(pos);
		card.setPosition(pos.x, pos.y);

		// Adds the old parent's rotation and subtracts this group's, so the card's on-screen angle
		// stays unchanged.
		card.setRotation(previousParent.getRotation() - this.getRotation() + card.getRotation());
	}

	public void doAdd (PCCard card, int index, boolean animate) {
		// An index of -1 or past the end appends; an index equal to the size also lands at the
		// end.
		if (index >= 0 && index <= cards.size()) {
			cards.add(index, card);
		} else {
			cards.add(card);
		}

		updateCardIndex();
		ruinCard(card);

		// Here animate only recomputes targets through alignElements(false); the card does not
		// move until animateReturn is called.
		if (animate) {
			this.alignElements(false);
		}
	}

	/**
	 * For right alignments each card is inserted at child index i % rowSize, so each group goes
	 * ahead of the earlier ones while keeping its own order. With rowSize 2 and four cards, the
	 * draw order becomes c2, c3, c0, c1.
	 */
	protected void updateCardIndex () {
		for (PCCard card : cards) {
			this.removeActor(card, false);
		}

		if (this.align == Align.topRight || this.align == Align.bottomRight || this.align == Align.right) {
			byte i = 0;
			for (PCCard card : cards) {
				this.addActorAt(i % rowSize, card);
				i++;
			}
		} else {
			for (PCCard card : cards) {
				this.addActor(card);
			}
		}
	}

	public void addCard (PCCard card, int index, boolean animate) {
		this.prepareAdd(card);
		this.doAdd(card, index, animate);
	}

	private void ruinCard (PCCard card) {
		if (shouldRuinCard) {
			// Gives a random tilt between -5 and 5 degrees, which takes effect on the next return.
			card.targetR = (float)(Math.random() * 10 - 5);
		} else {
			card.targetR = 0;
		}
	}

	public void removeCard (PCCard card) {
		this.removeCard(card, true);
	}

	/**
	 * Does nothing for a card that is not in this line. With animate set, the remaining cards'
	 * targets are recomputed but not played.
	 */
	public void removeCard (PCCard card, boolean animate) {
		if (getCardIndex(card) >= 0) {
			card.remove();
			cards.remove(card);
			if (animate) {
				alignElements(false);
			}
		}
	}

	public int getCardIndex (PCCard card) {
		if (card == null)
			return -1;
		byte i = 0;
		for (PCCard c : cards) {
			if (c == card) {
				return i;
			}

			i++;
		}

		return -1;
	}

	/**
	 * Returns the first card with that id, or null if none matches.
	 */
	public PCCard findCard (byte id) {
		for (PCCard card : cards) {
			if (card.getId() == id) {
				return card;
			}
		}

		return null;
	}

	public void clearCards () {
		for (PCCard card : cards) {
			card.remove();
		}

		cards.clear();
		this.alignElements(false);
	}

	/**
	 * Builds new cards through cs.createCard with the negated open flag, then hands them to
	 * setCards.
	 */
	public void setCardIds (byte[] ids, boolean animated, boolean open) {
		LinkedList<PCCard> cards = new LinkedList<>();
		for (byte id : ids) {
			cards.add(cs.createCard(id, !open));
		}

		this.setCards(cards, animated, open);
	}

	/**
	 * Replaces the list and lays out once after all cards are in. Each card then returns over
	 * PCTable.moveDuration, or snaps with zero; when open is set each card also flips face up, and
	 * changeFace skips cards already open.
	 */
	public void setCards (List<PCCard> cards, boolean animate, boolean open) {
		for (PCCard card : this.cards) {
			card.remove();
		}

		this.cards.clear();

		for (PCCard card : cards) {
			this.addCard(card, -1, false);
		}

		this.alignElements(false);

		for (PCCard card : this.cards) {
			card.animateReturn(animate ? PCTable.moveDuration : 0);
			if (open) {
				card.changeFace(card.getId(), true, true);
			}
		}
	}

	public void addCards (List<PCCard> cards, boolean animate, boolean open) {
		for (PCCard card : cards) {
			this.addCard(card, -1, false);
		}

		this.alignElements(false);

		// Every card in the line is returned and, when open is set, flipped, not only the cards
		// just added.
		for (PCCard card : this.cards) {
			card.animateReturn(animate ? PCTable.moveDuration : 0);
			if (open) {
				card.changeFace(card.getId(), true, true);
			}
		}
	}

	public void clearFocusedCards () {
		for (PCCard pcCard : this.cards) {
			pcCard.setFocused(false);
		}
	}

	public void clearCardState () {
		for (PCCard pcCard : this.cards) {
			pcCard.setState(PCCard.STATE_CENTER);
		}
	}

	public void update (int w, int h, int maxHSpacing, int maxVSpacing, int align,
		boolean shouldDisplayCardCount) {
		this.update(w, h, maxHSpacing, maxVSpacing, align, shouldDisplayCardCount, false, true);
	}

	public void update (float w, float h, int maxHSpacing, int maxVSpacing, int align) {
		this.update(w, h, maxHSpacing, maxVSpacing, align, false, false, true);
	}

	/**
	 * Stores the layout inputs, reorders children for the alignment and lays out; both shorter
	 * overloads turn the tilt off and animate.
	 */
	public void update (float w, float h, int maxHSpacing, int maxVSpacing, int align,
		boolean shouldDisplayCardCount, boolean shouldRuinCard, boolean animate) {
		this.w = w;
		this.h = h;
		this.maxHSpacing = maxHSpacing;
		this.maxVSpacing = maxVSpacing;
		this.align = align;

		this.setDisplayCardCount(shouldDisplayCardCount);
		this.setRuinCard(shouldRuinCard);
		this.updateCardIndex();
		this.alignElements(animate);
	}

	public void alignElements (boolean animate) {
		this.updateCardCount();

		if (shouldDisplayCardCount) {
			// only the last two cards stay visible when the count is shown
			int showCount = cards.size() - 2;
			int i = 0;
			for (PCCard card : cards) {
				card.setVisible(i >= showCount);
				i++;
			}
		} else {
			for (PCCard card : cards) {
				card.setVisible(true);
			}
		}

		// The badge is updated and visibility set even when the list is empty, so clearing the
		// line also removes the badge.
		if (cards.isEmpty()) {
			return;
		}

		// Left alignments start at x 0 and step right, right ones step left, and the rest are
		// centered on 0.
		switch (align) {
		case Align.topLeft:
		case Align.bottomLeft:
		case Align.left:
			this._hAlignLeft();
			break;

		case Align.topRight:
		case Align.bottomRight:
		case Align.right:
			this._hAlignRight();
			break;

		case Align.top:
		case Align.bottom:
		case Align.center:
		default:
			this._hAlignCenter();
		}

		// Top alignments start at y 0 and step up, bottom ones step down, and the rest are
		// centered on 0.
		switch (align) {
		case Align.topLeft:
		case Align.top:
		case Align.topRight:
			this._vAlignTop();
			break;

		case Align.bottomLeft:
		case Align.bottomRight:
		case Align.bottom:
			this._vAlignBottom();
			break;

		case Align.left:
		case Align.center:
		case Align.right:
		default:
			this._vAlignMiddle();
		}

		if (animate) {
			this.animateReturn(PCTable.moveDuration);
		}
	}

	public int getAlign () {
		return align;
	}

	public void animateReturn (float duration) {
		for (PCCard card : cards) {
			card.animateReturn(duration);
		}
	}

	public void updateCardCount () {
		// Removing and re-adding both actors puts the badge above every card after each layout.
		cardCountLabel.remove();
		cardCountBg.remove();

		if (!shouldDisplayCardCount || cards.isEmpty()) {
			return;
		}

		cardCountLabel.setText(String.valueOf(cards.size()));
		this.addActor(cardCountBg);
		this.addActor(cardCountLabel);
	}

	private void _vAlignTop () {
		// rows counts groups, rounded up: 5 cards with rowSize 2 give 3.
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		float spacing = rows <= 1 ? 0 : Math.min(this.h / (rows - 1), this.maxVSpacing);
		this.computedH = Math.round(spacing * (rows - 1));

		float currentY = 0;
		byte index = 0;
		for (PCCard card : cards) {
			float offsetY = -Math.round(index * rowSpacing);
			card.targetY = Math.round(currentY + offsetY);
			index++;

			if (index >= rowSize) {
				currentY += spacing;
				index = 0;
			}
		}
	}

	private void _vAlignMiddle () {
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		// Example: 3 groups with h 100 and maxVSpacing 60 give spacing 50 and computedH 100, so
		// the groups start at y -50, 0 and 50, and with the default rowSpacing the second card of
		// each group sits 48 lower.
		float spacing = rows <= 1 ? 0 : Math.min(this.h / (rows - 1), this.maxVSpacing);
		this.computedH = Math.round(spacing * (rows - 1));

		float currentY = -Math.round(this.computedH / 2);
		byte index = 0;
		for (PCCard card : cards) {
			float offsetY = -Math.round(index * rowSpacing);
			card.targetY = Math.round(currentY + offsetY);
			index++;

			if (index >= rowSize) {
				currentY += spacing;
				index = 0;
			}
		}
	}

	private void _vAlignBottom () {
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		float spacing = rows <= 1 ? 0 : Math.min(this.h / (rows - 1), this.maxVSpacing);
		this.computedH = Math.round(spacing * (rows - 1));

		float currentY = 0;
		byte index = 0;
		for (PCCard card : cards) {
			float offsetY = -Math.round(index * rowSpacing);
			card.targetY = Math.round(currentY + offsetY);

			index++;

			if (index >= rowSize) {
				currentY -= spacing;
				index = 0;
			}
		}
	}

	private void _hAlignLeft () {
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		float spacing = rows <= 1 ? 0 : Math.min(this.w / (rows - 1), this.maxHSpacing);
		this.computedW = Math.round(spacing * (rows - 1));

		float currentX = 0;

		byte index = 0;
		for (PCCard card : cards) {
			card.targetX = Math.round(currentX);

			index++;

			if (index >= rowSize) {
				currentX += spacing;
				index = 0;
			}
		}
	}

	private void _hAlignRight () {
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		float spacing = rows <= 1 ? 0 : Math.min(this.w / (rows - 1), this.maxHSpacing);
		this.computedW = Math.round(spacing * (rows - 1));

		float currentX = 0;
		byte index = 0;
		for (PCCard card : cards) {
			card.targetX = Math.round(currentX);
			index++;

			if (index >= rowSize) {
				currentX -= spacing;
				index = 0;
			}
		}
	}

	private void _hAlignCenter () {
		byte rows = (byte)(cards.size() / rowSize);
		if (cards.size() % rowSize != 0) {
			rows++;
		}

		// Example: 5 cards, rowSize 2, w 400 and maxHSpacing 150 give spacing min(200, 150) = 150
		// and computedW 300, so the cards get x -150, -150, 0, 0 and 150. A single group gives
		// spacing 0.
		float spacing = rows <= 1 ? 0 : Math.min(this.w / (rows - 1), this.maxHSpacing);
		this.computedW = spacing * (rows - 1);

		float currentX = -Math.round(this.computedW / 2);
		byte index = 0;
		for (PCCard card : cards) {
			card.targetX = Math.round(currentX);
			index++;

			if (index >= rowSize) {
				currentX += spacing;
				index = 0;
			}
		}
	}

	/**
	 * Removes any previous title first; null or empty text leaves no title.
	 */
	public void setTitle (String text, String icon) {
		titleContainer.remove();

		if (titleText != null) {
			titleText.remove();
			titleText = null;
		}

		if (titleIcon != null) {
			titleIcon.remove();
			titleIcon = null;
		}

		if (text == null || text.isEmpty())
			return;

		titleText = new VisLabel(text, "b-x-large");
		titleText.getColor().set(0xffff44ff);
		titleText.pack();

		titleIcon = new VisImage(App.getDrawable(icon));
		titleIcon.setOrigin(Align.center);

		// The width is the text plus the icon plus a 16 unit gap; the background is cut to 60% of
		// its width and centered on the container.
		float w = titleText.getWidth() + 16 + titleIcon.getWidth();
		titleContainer.setSize(w, 0);

		VisImage titleBg = new VisImage(App.getDrawable("message_bg"));
		titleBg.setSize(titleBg.getWidth() * 0.6f, titleBg.getHeight());
		titleBg.setPosition(w / 2, 0, Align.center);

		titleContainer.clearChildren();
		titleContainer.addActor(titleBg);
		titleContainer.addActor(titleText);
		titleContainer.addActor(titleIcon);

		switch (this.align) {
		// Left: the icon spans 0 to its width and the text starts right after it. Right: the text
		// spans 16 to its width plus 16, and the icon follows it. Otherwise the text starts 16
		// after the icon. All titles sit 32 below the origin.
		case Align.topLeft:
		case Align.bottomLeft:
		case Align.left:
			titleText.setPosition(titleIcon.getWidth() + 8 - 8, 0, Align.left);
			titleIcon.setPosition(w - (titleText.getWidth() + 8) - 8, 0, Align.right);
			titleContainer.setPosition(-(cs.hw - 16), -32, Align.bottomLeft);
			break;

		case Align.topRight:
		case Align.bottomRight:
		case Align.right:
			titleText.setPosition(w - (titleIcon.getWidth() + 8) + 8, 0, Align.right);
			titleIcon.setPosition(titleText.getWidth() + 8 + 8, 0, Align.left);
			titleContainer.setPosition(cs.hw - 16, -32, Align.bottomRight);
			break;

		default:
			titleContainer.setPosition(0, -32, Align.center);
			titleText.setPosition(titleIcon.getWidth() + 16, 0, Align.left);
			titleIcon.setPosition(0, 0, Align.left);
		}

		addActor(titleContainer);
	}

	public boolean shouldRuinCard () {
		return shouldRuinCard;
	}

	/**
	 * Re-tilts every card, but only when the setting actually changes.
	 */
	public void setRuinCard (boolean shouldRuinCard) {
		if (shouldRuinCard == this.shouldRuinCard) {
			return;
		}

		this.shouldRuinCard = shouldRuinCard;

		for (PCCard card : cards) {
			this.ruinCard(card);
		}
	}

	public boolean shouldDisplayCardCount () {
		return shouldDisplayCardCount;
	}

	public void setDisplayCardCount (boolean shouldDisplayCardCount) {
		this.shouldDisplayCardCount = shouldDisplayCardCount;
	}

	public LinkedList<PCCard> getCards () {
		return cards;
	}

	/**
	 * Moves the card to the new index, recomputes targets and snaps all cards there with zero
	 * duration.
	 */
	public void changeCardIndex (PCCard card, int index) {
		if (getCardIndex(card) >= 0) {
			this.removeActor(card, false);
			cards.remove(card);
			this.doAdd(card, index, true);
			this.animateReturn(0);
		}
	}

	/**
	 * x is in this group's coordinates and is compared with each card's current center, not its
	 * target. Returns null for an empty line, and the earlier card on a tie.
	 */
	public PCCard getCardAtPosition (float x) {
		PCCard nearest = null;
		float nearestDist = 0;
		for (PCCard card : this.getCards()) {
			float dist = Math.abs(x - (card.getX() + card.getWidth() / 2));
			if (nearest == null || dist < nearestDist) {
				nearestDist = dist;
				nearest = card;
			}
		}

		return nearest;
	}

	/**
	 * Sets each card's actor color, which is separate from the drawable tint that updateBg picks.
	 */
	public void setCardsColor (float r, float g, float b, float a) {
		for (PCCard card : this.getCards()) {
			card.getColor().set(r, g, b, a);
		}
	}

	public void toFront () {
		if (getParent() == null) {
			return;
		}

		// Saves the index before moving, so resetZIndex can put the line back; a second call
		// overwrites the saved index.
		lastZIndex = getZIndex();

		super.toFront();
	}

	public void toBack () {
		if (getParent() == null) {
			return;
		}

		lastZIndex = getZIndex();

		super.toBack();
	}

	public void resetZIndex () {
		// Restores the saved index once and then clears it.
		if (lastZIndex < 0) {
			return;
		}

		setZIndex(lastZIndex);
		lastZIndex = -1;
	}

	public byte getRowSize () {
		return rowSize;
	}

	/**
	 * A new rowSize or rowSpacing only takes effect at the next layout.
	 */
	public void setRowSize (byte rowSize) {
		this.rowSize = rowSize;
	}

	public int getRowSpacing () {
		return rowSpacing;
	}

	public void setRowSpacing (int rowSpacing) {
		this.rowSpacing = rowSpacing;
	}

	public VisImage getTitleIcon () {
		return titleIcon;
	}

	/**
	 * computedW and computedH are the spans between the first and last group from the last layout,
	 * and 0 with one group.
	 */
	public float getComputedW () {
		return computedW;
	}

	public float getComputedH () {
		return computedH;
	}
}
