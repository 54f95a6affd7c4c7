/*
 * Passes vertex updates and commits straight to the attached controller.
 */
package com.ralsato.ghostlens.sprite;

public class DrawableSprite extends Sprite {
    public void setVertices(float[] vec) {
        controller.setVertices(vec);
    }

    public final void applyChanges() {
        controller.commit();
    }
}
