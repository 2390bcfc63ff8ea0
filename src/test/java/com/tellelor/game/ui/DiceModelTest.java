package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.tellelor.game.Headless;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * data/dice.g3dj against DiceActor's angles: each value turns the face part of the same number,
 * with its own material, towards the camera on +Z.
 */
class DiceModelTest {

    @Test
    void eachValueTurnsItsOwnFaceToTheCamera() {
        Headless.start();
        ModelData data = new G3dModelLoader(new JsonReader()).loadModelData(Gdx.files.internal("data/dice.g3dj"));
        for (ModelNodePart part : data.nodes.first().parts) {
            assertEquals(part.meshPartId, part.materialId);
        }
        ModelMesh mesh = data.meshes.first();
        int stride = 0;
        for (VertexAttribute attribute : mesh.attributes) {
            stride += attribute.numComponents;
        }

        // DiceActor turns only the instance transform; node 0 stays at identity.
        Model model = new Model();
        model.nodes.add(new Node());
        ModelInstance instance = new ModelInstance(model);
        DiceActor.DiceAnimation animation = new DiceActor.DiceAnimation();
        for (byte value = 1; value <= 6; value++) {
            animation.setTargetNumber(value, instance, false);
            for (ModelMeshPart part : mesh.parts) {
                // normal of the face's first vertex, which follows the position (POSITION, NORMAL)
                int v = part.indices[0] * stride + 3;
                Vector3 normal = new Vector3(mesh.vertices[v], mesh.vertices[v + 1], mesh.vertices[v + 2]).rot(instance.transform);
                assertEquals(part.id.equals("face" + value), normal.z > 0.99f, "value " + value + ", part " + part.id);
            }
        }
    }
}
