package com.ralsato.ghostlens.sprite.control;

import com.ralsato.ghostlens.gl.Transform;

/**
 * Edits a sprite's transform for a touch-driven sprite: moves and vertices go to the transform at
 * once, and commit turns them into its matrix, which is what is shown.
 */
public class SpriteController {
    public int layer = -1;
    private final Transform transform;

    public SpriteController(Transform transform) {
        this.transform = transform;
    }

    public void translate(float dx, float dy, float dz) {
        Transform.translate(transform, dx, dy, dz);
    }

    public void setVertices(float[] vertices) {
        System.arraycopy(vertices, 0, transform.vertices, 0, vertices.length);
    }

    public Transform getTransform() {
        return transform;
    }

    public void commit() {
        transform.updateMatrix();
    }
}
