/*
 * Shows a set of 3D dice from one loaded model, each die a ModelInstance placed on a circle and
 * carrying a DiceAnimation in its userData. dice() gives each instance its new face,
 * setTargetNumber picks an end rotation for that face, and act() calls update on every die each
 * frame to turn and lift it toward that rotation.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

public class DiceActor extends ModelActor implements Disposable {
	/**
	 * Per-die state: the rotation in degrees and face the die moves from, the ones it moves to,
	 * and its fixed place on the table.
	 */
	static class DiceAnimation {
		public Vector3	position = new Vector3(0, 0, 0);
		//angle
		public Vector3	targetRotation = new Vector3(0, 0, 0);
		public byte		targetNumber = 0;

		public Vector3	currentRotation = new Vector3(0, 0, 0);
		public byte		currentNumber = 4;

		public long start;
		public long duration;
		public boolean finished;

		public void applyTarget(ModelInstance model) {
			model.transform.setFromEulerAngles(targetRotation.x, targetRotation.y, targetRotation.z);
			model.transform.trn(position);
		}

		public void update(ModelInstance model) {
			if (finished)
				return;
			// Fraction of the 2000 ms run elapsed, clamped at 1 with the animation marked
			// finished, so the last frame lands exactly on the target.
			float percent = (float)(System.currentTimeMillis() - start) / duration;
			if (percent > 1f) {
				percent = 1f;
				finished = true;
			}
			model.transform.setFromEulerAngles(
					targetRotation.x * percent + currentRotation.x * (1-percent),
					targetRotation.y * percent + currentRotation.y * (1-percent),
					targetRotation.z * percent + currentRotation.z * (1-percent));

			// Lift is 5 - 5p², where p is twice the distance of percent from 0.5: 0 at start and
			// end, 5 at halfway; at percent 0.75, p is 0.5 and the die is 3.75 up.
			if (percent > 0.5) {
				percent -= 0.5f;
				percent *= 2f;
				model.transform.trn(position.x, position.y, 5f - 5f * (percent*percent));
			} else {
				percent = 0.5f - percent;
				percent *= 2f;
				model.transform.trn(position.x, position.y, 5f - 5f * (percent*percent));
			}
		}

		public void setTargetNumber(byte targetNumber, ModelInstance model, boolean animate) {
			if (animate) {
				this.start = System.currentTimeMillis();
				this.duration = 2000;
				finished = false;
			} else {
				this.start = 0;
				finished = true;
			}
			//set currentNumber to target position
			currentNumber = this.targetNumber;
			currentRotation.set(targetRotation);
			currentRotation.x %= 360;
			currentRotation.y %= 360;
			currentRotation.z %= 360;
			//set target position
			this.targetNumber = targetNumber;
			// Faces not matched below, such as 1, keep x 90 and z 90; y is random in [0, 180), and
			// for 3 and 5 that random angle moves to z instead.
			float x = 90;
			float y = (float) Math.random() * 180f;
			float z = 90;
			switch (targetNumber) {
			case 2:
				x = -90;
				z = 90;
				break;
			case 3:
				x = 180;
				z = y;
				y = 0;
				break;
			case 4:
				x = 90;
				z = 0;
				break;
			case 5:
				x = 180;
				z = y;
				y = 180;
				break;
			case 6:
				x = 90;
				z = 180;
				break;
			}
			// add two extra full turns around a random axis
			switch ((int)(Math.random() * 3)) {
			case 0:
				x += (int)(Math.random() * 2) == 0? 720 : -720;
				break;
			case 1:
				y += (int)(Math.random() * 2) == 0? 720 : -720;
				break;
			default:
				z += (int)(Math.random() * 2) == 0? 720 : -720;
				break;
			}

			Node dicePointNode = model.nodes.get(0);
			dicePointNode.rotation.setEulerAngles(0f, 0f, 0f);
			dicePointNode.calculateTransforms(true); // Make sure the instance updates it's transforms

			targetRotation.set(x, y, z);

			if (!animate)
				applyTarget(model);
		}
	}

	private byte[] diceValues;
	private Model model;
	private AssetManager manager;

	public DiceActor(int diceCount) {
		manager = new AssetManager();
		manager.load("data/dice.g3dj", Model.class);
		manager.finishLoading();
		model = manager.get("data/dice.g3dj", Model.class);

		// Dice are spaced evenly on a circle of radius 1.6 starting at 90 degrees; with 3 dice
		// they sit at 90, 210 and 330.
		float degreesPerPlayer = 360f / diceCount;
		float angle = 90f;
		for (int i=0; i<diceCount; i++) {
			ModelInstance token = new ModelInstance(model);

			DiceAnimation diceAnimation = new DiceAnimation();
			diceAnimation.position.set(MathUtils.cosDeg(angle) * 1.6f, 
					MathUtils.sinDeg(angle) * 1.6f, 0);
			token.userData = diceAnimation;

			models.add(token);
			angle += degreesPerPlayer;
		}
	}

	protected void updateCamera() {
		camera.position.set(0, 0, 10);
		camera.lookAt(0,0,0);
		camera.near = 1f;
		camera.far = 300f;
		camera.update();
	}

	@Override
	public void dispose() {
		if (model != null) {
			// The manager disposes the model it loaded and stops its loader thread.
			manager.dispose();
			model = null;
		}
	}

	/**
	 * A change means no values were stored yet or any stored value differs at its index. Forced
	 * calls animate the roll; unforced changes snap each die to its face. One value is read per
	 * die.
	 */
	public void dice(boolean force, byte... diceValues) {
		boolean changed = this.diceValues == null;
		if (this.diceValues != null) {
			for (int i=0; i<this.diceValues.length; i++) {
				if (this.diceValues[i] != diceValues[i]) {
					changed = true;
					break;
				}
			}
		}

		if (force || changed) {
			this.diceValues = diceValues;
			for (int i=0; i<models.size(); i++) {
				ModelInstance instance = models.get(i);
				DiceAnimation anim = (DiceAnimation)instance.userData;
				anim.setTargetNumber(diceValues[i], instance, force);
			}
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		for (ModelInstance instance: models)
			((DiceAnimation)instance.userData).update(instance);
	}
	
}
