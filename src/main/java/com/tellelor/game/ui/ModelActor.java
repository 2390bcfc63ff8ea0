package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a 3D scene of model instances inside the actor's rectangle: the part of the screen the
 * actor covers becomes the GL viewport, and the camera's viewport is the actor's size.
 */
public abstract class ModelActor extends Actor {
	/**
	 * Shared by every model actor, since it holds the compiled shaders. Made on the first draw, on
	 * the render thread.
	 */
	private static ModelBatch modelBatch;

	protected final List<ModelInstance> models = new ArrayList<>();
	protected PerspectiveCamera camera = new PerspectiveCamera(67, 1, 1);
	private final Environment environment = new Environment();
	/**
	 * The screen rectangle of the actor, from updateLocalViewPort.
	 */
	private final Rectangle viewport = new Rectangle();
	private final Rectangle area = new Rectangle();
	private final Vector2 corner = new Vector2();
	private final Matrix4 stageTransform = new Matrix4();

	public ModelActor() {
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.6f, 0.6f, 0.6f, 1f));
		environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -0.5f, -0.8f, -1f));
		updateCamera();
	}

	@Override
	protected void sizeChanged() {
		camera.viewportWidth = getWidth();
		camera.viewportHeight = getHeight();
		updateCamera();
	}

	/**
	 * Runs once the camera's viewport is set, to place the camera.
	 */
	protected void updateCamera() {
		camera.update();
	}

	/**
	 * Finds the screen rectangle the actor covers now. draw() calls it on every frame, so the scene
	 * follows the actor when it or any parent moves.
	 */
	public void updateLocalViewPort() {
		Stage stage = getStage();
		if (stage == null) {
			return;
		}
		localToStageCoordinates(corner.set(0, 0));
		area.setPosition(corner);
		localToStageCoordinates(corner.set(getWidth(), getHeight()));
		area.setSize(corner.x - area.x, corner.y - area.y);
		stage.getViewport().calculateScissors(stageTransform, area, viewport);
	}

	/**
	 * The sprite batch is paused while the models are drawn, and the stage viewport is restored
	 * afterwards.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
		updateLocalViewPort();
		batch.end();

		HdpiUtils.glViewport((int) viewport.x, (int) viewport.y, (int) viewport.width, (int) viewport.height);
		Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
		if (modelBatch == null) {
			modelBatch = new ModelBatch();
		}
		modelBatch.begin(camera);
		modelBatch.render(models, environment);
		modelBatch.end();

		getStage().getViewport().apply();
		batch.begin();
	}
}
